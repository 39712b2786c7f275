/**
 * The look GameScreen gives its widgets and FiestaScreen's themed pages: the colours of the
 * background from top to bottom, of the frame and of the bar under the selected item.
 */
public final class Theme
{
    public int top = 0xFFF6D8;

    public int bottom = 0xF6C65B;

    public int frame = 0x7A4A12;

    public int bar = 0xFFFFFF;
}
