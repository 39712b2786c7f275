import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One menu layout's behaviour: DCFiesta2Go's page machine calls these with the page (entry) id
 * that is current. GameScreen and FiestaScreen implement it.
 */
public interface Screen
{
    void reset();

    /** The phone hid the game: pause what the page runs. */
    void onHide();

    /** Leave the page at the next update. */
    void requestBack();

    /** One frame: -1 stays, -2 takes the page's default action, -3 goes back, n is action n. */
    int update(int page, int delta);

    void paintPage(int page, Graphics graphics);

    void paintOverlay(int page, Graphics graphics, Widget widget);

    void paintTransition(Graphics graphics, int percent, int fromPage, int toPage, int fromKind, int toKind);

    void enterState(int previous, int page, Widget widget);

    /** A key: its code and the event type (0 press, 1 release, 2 repeat, 3 soft command). */
    void onKeyInput(int page, int keyCode, int type);

    void onPointerInput(int page, int x, int y, int type);

    void onAction(int page, int action);

    boolean checkCondition(int condition);

    String getItemText(int page, int textId, int item);

    void loadImages(int page, Widget widget, int phase);

    boolean isSlotAvailable(int slot);

    boolean isNavigable(int page);

    boolean acceptsInput(int group, int value);

    /** Number of loading steps of the page. */
    int getProgress(int page);

    int getOffset(int page);

    int getItemKind(int page);

    void loadStage(int page, int step);

    void handleTick(int page, int value);

    void onRelease(int page, int value);

    void releaseImages(int page);

    void setActive(boolean active);

    void dispatchItem(int page, Widget widget, int first, int count, int last);

    void setLabel(Widget widget, String text, ImageLoader loader);

    void setLabelImage(Widget widget, String text, Image image, int anchor);

    void setSlotValue(Widget widget, int value, int slot);

    void appendItem(int page, Widget widget, int item, int column, String text, ImageLoader loader, Image[] images, int command);

    void appendChoice(int page, Widget widget, int item, String text, ImageLoader loader, Image[] images, String[] options, ImageLoader optionLoader, Image[] optionImages, int command);

    void appendRange(int page, Widget widget, int item, String text, ImageLoader loader, Image[] images, int minimum, int maximum, int value);

    void applyValue(Widget widget, int value);

    void layoutWidget(int page, Widget widget);
}
