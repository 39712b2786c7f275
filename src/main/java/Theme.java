/**
 * The look GameScreen gives its widgets and FiestaScreen's themed pages.
 */
public final class Theme
{
}
