/*
 * Drives the front-end menus, splash screens, language choice, link board, popup and session
 * states of a screen-flow engine that calls this object with integer state ids. A caller first
 * calls setListener, then enterState on each state change, update and paintPage every frame, and
 * onKeyInput or onPointerInput for input; states this class does not handle are forwarded to the
 * GameScreen listener. The Board class's static fields hold the link-board and detail pages, and
 * update, both input handlers and paintPage all read and change them. Language index and volume
 * persist through a "settings" record that the constructor reads and saveSettings writes.
 */
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FiestaScreen
implements Screen
{

    
    private DCFiesta2Go game;

    
    private GameScreen listener;

    
    /**
     * Mirrors the session's extended-charset flag; getItemText uses it to swap text 127 in on the
     * first item of state 0.
     */
    private boolean useFullAscii;

    
    /**
     * Milliseconds left before splash states 17 and 18 end on their own; starts at 3000 and is
     * reset to 5000 on entering state 18.
     */
    private int idleTimeout;

    
    /**
     * Sound id last started by enterState, or -1 when none, so that staying inside the same group
     * of menu states does not restart the track.
     */
    private int lastCursor;

    
    private boolean resetPending;

    
    private boolean featureSix;

    
    private boolean featureFive;

    
    /**
     * Widget of the current state; the volume commands in onAction read its itemStates.
     */
    private Widget currentItem;

    
    /**
     * Last state passed to enterState; onHide switches on it.
     */
    private int currentState;

    
    /**
     * Set once in the static initializer from device property 16; gates the digit sequence, the
     * overlay and its timer.
     */
    private static boolean featureSixteen;

    
    private Object stringTableA[];

    
    private Object stringTableB[];

    
    private Object stringTableC[];

    
    private boolean featureE;

    
    /**
     * Set by requestBack and consumed by the next update call.
     */
    private boolean exitRequested;

    
    /**
     * Set when a board link opened, so the next enterState leaves the current sound alone.
     */
    private boolean skipNextInput;

    
    private SceneController session;

    
    private Widget overlay;

    
    /**
     * Milliseconds the overlay stays visible; counted down in update only while featureSixteen is
     * set.
     */
    private int overlayTimer;

    
    private Image splashImage;

    
    private Image bannerImage;

    
    /**
     * Value update returns for states 26, 65586 and 65589 on the second of their two ticks.
     */
    private int returnCode;

    
    /**
     * Decimal digits of the integer, matched one per key press against the pressed key's code
     * minus 48.
     */
    private static final char CHEAT_CODES[] = (new Integer(268623)).toString().toCharArray();

    
    /**
     * Position in CHEAT_CODES of the next digit expected.
     */
    private int sequenceIndex;

    
    /**
     * Entry index from pickRandomIndex that showDetail opens in states 16 and 65600.
     */
    private int pendingChoiceIndex;

    
    /**
     * Chosen language index, or -1 while none is chosen; saved as the first settings byte.
     */
    private int selectedIndex;

    
    private Object labels[];

    
    /**
     * Language list of state 3, captured in loadImages and cleared after command 18 applies it.
     */
    private Widget selectedItem;

    
    /**
     * Language list of state 4, read by command 14.
     */
    private Widget pendingChoice;

    /**
     * Language starts unchosen (-1) unless device property 7 gives one or only one language
     * exists, and a saved settings record overrides both, restoring byte 0 as the language and
     * byte 1 as the volume.
     */
    public FiestaScreen(DCFiesta2Go game, Object tableA[], Object tableC[], Object tableB[])
    {
        idleTimeout = 3000;
        lastCursor = -1;
        selectedIndex = -1;
        useFullAscii = false;
        featureE = true;
        this.game = game;
        stringTableA = tableA;
        stringTableB = tableB;
        stringTableC = tableC;
        featureSix = Device.getProperty(6) != null;
        featureFive = Device.getProperty(5) != null;
        session = Device.createSceneController();
        // The ternary yields 4 or 2 and is compared to 4, so this is simply the extendedCharset
        // flag.
        useFullAscii = (session.extendedCharset ? 4 : 2) == 4;
        try
        {
            Object styles[] = new Object[10];
            // Fills the ten-slot array with styles built around the small monospace font; states 2
            // and 3 apply them to their lists.
            Widget.setupItem(styles, null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            labels = styles;
        }
        // labels stay unset when the styles cannot be loaded
        catch(IOException ignored) { }
        lastCursor = -1;
        if(Device.getProperty(7) != null)
        {
            selectedIndex = Device.getLanguage();
        } else
        if(Device.getLanguages().length == 1)
        {
            selectedIndex = 0;
        }
        byte settings[];
        if((settings = Device.loadRecord("settings")) != null)
        {
            // A saved -1 reads back as -1 because the byte is signed, so "no language chosen"
            // survives a save and reload.
            selectedIndex = settings[0];
            this.game.applyLanguage(selectedIndex);
            Device.setVolume(settings[1]);
        }
    }

    public final void setListener(GameScreen gameScreen)
    {
        listener = gameScreen;
    }

    public final void reset()
    {
        resetPending = true;
        lastCursor = -1;
    }

    /**
     * Leaves the current state in a consistent form: the popup is dismissed, the board restarted,
     * the detail page rebuilt, or the session restarted, depending on currentState.
     */
    public final void onHide()
    {
        switch(currentState)
        {
        case 18:
        default:
            break;

        case 19:
        case 25:
            break;

        case 20:
        case 65598:
            Popup.dismiss();
            break;

        case 21:
            Board.start();
            break;

        case 16:
        case 65600:
            showDetail(pendingChoiceIndex);
            break;

        case 22:
        case 23:
        case 24:
            session.restart();
            break;
        }
    }

    /**
     * Returns -1 while the state should keep running; 0 for one tick after requestBack; -2 or -3
     * when splash, popup, board or session ends; returnCode for the two-tick states.
     */
    public final int update(int state, int delta)
    {
        // exitRequested is set by requestBack, and it makes exactly one tick return 0.
        if(exitRequested)
        {
            exitRequested = false;
            return 0;
        }
        if(resetPending)
            resetPending = false;
        switch(state)
        {
        default:
            break;

        case 17:
        case 18:
            // With 3000 ms and 50 ms ticks the sum reaches 0 after 60 ticks and only goes negative
            // on the 61st, because the test is strictly less than zero.
            idleTimeout -= delta;
            if(idleTimeout < 0)
                return -2;
            break;

        case 20:
            if(Popup.update(delta) != 0)
                return -3;
            break;

        case 21:
        case 65596:
        case 16:
        case 65600:
        {
            Platform.active = true;
            int result = 0;
            Board.elapsed += delta;
            int outcome;
            // With no links there is nothing to show, so the board ends at once with outcome 2.
            if(Board.links.length == 0)
            {
                outcome = 2;
            } else
            {
                Widget target = null;
                // Board.page picks the page to show: a page index at 0 or above, -1 for the
                // fallback page after a link failed to open, -2 for the page shown for a "nolink"
                // entry.
                if(Board.page >= 0)
                    target = Board.pages[Board.page];
                else
                if(Board.page == -1)
                    target = Board.fallbackPage;
                else
                if(Board.page == -2)
                    target = Board.noLinkPage;
                // When the requested page differs from the one open, the else branch opens it this
                // tick and updates it from the next, so a page change takes effect one frame late.
                if(Board.current != null && Board.current == target)
                {
                    int events[];
                    // A non-null result means the open page finished; its second element is the
                    // key code compared with the confirm code.
                    if((events = Board.current.update(delta)) != null)
                    {
                        if(Board.shownPage < 0)
                        {
                            // Leaving the nolink page returns to the page that led there; leaving
                            // the fallback page closes the board.
                            if(Board.shownPage == -2)
                                Board.page = Board.savedPage;
                            else
                                result = 2;
                        } else
                        if(events[1] == Board.confirmCode)
                        {
                            // The string "nolink" marks an entry without a target; its page index
                            // is saved so the return can come back to it.
                            if((Board.link = Board.links[Board.shownPage]).equals("nolink"))
                            {
                                Board.savedPage = Board.shownPage;
                                Board.page = -2;
                            } else
                            if(Platform.openLink(Board.link))
                            {
                                result = 1;
                            } else
                            {
                                // When the platform cannot open the link, the fallback page is
                                // shown instead of closing.
                                Board.page = -1;
                            }
                        } else
                        {
                            result = 2;
                        }
                    }
                } else
                {
                    Board.shownPage = Board.page;
                    Board.current = target;
                    target.open();
                }
                // Result 1 is a link opened and 2 is closing; both release every Board page and
                // image and reset the page indices to 0, so Board.start must run again before the
                // next use.
                if(result != 0)
                {
                    Board.shownPage = 0;
                    Board.page = 0;
                    Device.cleanup();
                    Board.current = null;
                    Board.pages = null;
                    Board.fallbackPage = null;
                    Board.noLinkPage = null;
                    Board.leftArrow = null;
                    Board.rightArrow = null;
                    Board.entries = null;
                }
                outcome = result;
            }
            if(outcome != 0)
            {
                // After a link opened, the next enterState keeps the sound unchanged.
                if(outcome == 1)
                    skipNextInput = true;
                return -3;
            }
            break;
        }

        case 22:
        case 23:
        case 24:
            int update = session.update(delta);
            if(update != 0)
            {
                // A session result of 4 turns the extended charset on and any other non-zero
                // result turns it off; state 24 ends with -3, states 22 and 23 with -2.
                useFullAscii = update == 4;
                return state != 24 ? -2 : -3;
            }
            break;

        case 26:
        case 65586:
        case 65589:
            // Two-tick handshake: the first tick sets the listener's result to -2, selects buffer
            // 2 and keeps running; the second re-arms the flag and returns returnCode.
            if(featureE)
            {
                listener.lastResult = -2;
                featureE = false;
                game.selectBuffer(2);
                break;
            }
            featureE = true;
            return returnCode;
        }
        if(featureSixteen && overlayTimer > 0)
        {
            overlayTimer -= delta;
            if(overlayTimer <= 0)
                hideOverlay();
        }
        return -1;
    }

    /**
     * Draws the page for the given state; the board pages, popup and session each draw over the
     * fixed background that clearBackground fills.
     */
    public final void paintPage(int state, Graphics graphics)
    {
        switch(state)
        {
        default:
            break;

        case 19:
        case 25:
            break;

        case 17:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
            graphics.drawImage(splashImage, Device.getWidth() >> 1, Device.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 18:
            Widget.fillBackground(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 0xffffff, 0xffffff, 3);
            graphics.drawImage(bannerImage, Device.getWidth() >> 1, Device.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 20:
        case 65598:
            clearBackground(graphics);
            Popup.paint(graphics);
            break;

        case 21:
        case 65596:
        case 16:
        case 65600:
            clearBackground(graphics);
            if(Board.shownPage < 0)
            {
                if(Board.shownPage == -1)
                    Board.fallbackPage.paintAt(graphics, 0, 0);
                if(Board.shownPage == -2)
                    Board.noLinkPage.paintAt(graphics, 0, 0);
                break;
            }
            if(Board.current != null)
            {
                int offset = 0;
                // With several pages the page is moved right by the arrow width plus 5 to leave
                // room for the left arrow.
                if(Board.pageCount > 1)
                    offset = Board.rightArrow.getWidth() + 5;
                Board.current.paintAt(graphics, offset, 0);
                if(Board.shownPage > -1 && Board.pageCount > 1)
                {
                    // arrows bounce sideways over time
                    int shift = Board.elapsed / 120 % 5;
                    graphics.drawImage(Board.leftArrow, 5 - shift, Device.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(Board.rightArrow, Device.getWidth() - 5 + shift, Device.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                }
            }
            break;

        case 22:
        case 23:
        case 24:
            clearBackground(graphics);
            session.paint(graphics);
            break;
        }
    }

    /**
     * Saves settings when leaving states 1, 65567 or 65575, the states whose widgets carry the
     * volume, then starts or stops the menu sound unless skipNextInput asks to skip it once.
     */
    public final void enterState(int previous, int state, Widget widget)
    {
        if(previous == 1 || previous == 65567 || previous == 65575)
            saveSettings();
        switch(state)
        {
        case 18:
            idleTimeout = 5000;
            break;

        default:
            break;
        }
        if(skipNextInput)
            skipNextInput = false;
        else
        {
            int sound = -1;
            // Every listed state shares sound 65550, so moving between them leaves it playing; any
            // other state stops the sound.
            switch(state)
            {
            case 0:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 65536:
            case 65537:
            case 65538:
            case 65540:
            case 65559:
                sound = 65550;
                break;

            default:
                sound = -1;
                break;
            }
            if(sound == -1)
                Device.stopSound();
            else
            if(sound != lastCursor)
                Device.playSound(sound, -1);
            lastCursor = sound;
        }
        currentItem = widget;
        currentState = state;
    }

    public final void onKeyInput(int state, int keyCode, int type)
    {
        int action = Device.mapKey(keyCode);
        // A fire is a press (type 0) mapped to action 53, or an event of type 3 on a key of
        // category 0.
        boolean fire = type == 0 && action == 53 || type == 3 && Device.getKeyCategory(keyCode) == 0;
        switch(state)
        {
        default:
            break;

        case 2:
            break;

        case 3:
            // Actions 50 and 56 move through the language list, and each move applies the
            // highlighted language to the device at once, before command 18 confirms it.
            if(type == 0 && (action == 50 || action == 56))
            {
                int index = selectedItem.selectedIndex;
                Device.setLanguage(Device.getLanguages()[index][1]);
            }
            break;

        case 7:
        case 65559:
            if(featureSixteen && type == 0)
            {
                // Key codes 48 to 57 are the digit keys, so subtracting 48 gives the digit value
                // to compare with the next expected digit.
                if(Character.digit(CHEAT_CODES[sequenceIndex], 10) == keyCode - 48)
                {
                    sequenceIndex++;
                    // Until the last digit matches, the break keeps the reached position; a full
                    // match enables cheats, shows the overlay and drops to the reset below, so the
                    // sequence can be entered again.
                    if(sequenceIndex < CHEAT_CODES.length)
                        break;
                    DCFiesta2Go.enableCheats();
                    showCheatOverlay();
                }
                // A wrong digit starts over at 0 without testing the same key as a first digit.
                sequenceIndex = 0;
            }
            break;

        case 17:
        case 18:
            // A fire zeroes the timeout, so the next update with a positive delta ends the splash.
            if(fire)
                idleTimeout = 0;
            break;

        case 19:
        case 25:
            break;

        case 20:
        case 65598:
            Popup.keyPressed(keyCode, type);
            break;

        case 21:
        case 65596:
        case 16:
        case 65600:
            if(Board.current == null)
                break;
            if(Board.pages != null)
            {
                int pageAction = 0;
                if(type == 0)
                    pageAction = Device.mapKey(keyCode);
                // Page turning works only on numbered pages, not on the fallback or nolink page;
                // action 52 steps back and 54 forward, both wrapping, for example from page 0 back
                // to pages.length - 1.
                if(Board.shownPage >= 0)
                {
                    if(pageAction == 52)
                    {
                        if(--Board.page < 0)
                            Board.page = Board.pages.length - 1;
                    } else
                    if(pageAction == 54 && ++Board.page > Board.pages.length - 1)
                    {
                        Board.page = 0;
                    }
                }
            }
            // The key is passed to the open page even after it turned the page, since the page
            // switch happens in update.
            Board.current.keyPressed(keyCode, type);
            break;

        case 22:
        case 23:
        case 24:
            session.keyPressed(keyCode, type);
            break;

        case 27:
        case 28:
        case 29:
        case 65587:
        case 65588:
        case 65590:
        case 65592:
        case 65593:
        case 65594:
        case 65595:
        case 65597:
        case 65599:
            break;
        }
    }

    public final void onPointerInput(int state, int x, int y, int type)
    {
        switch(state)
        {
        default:
            break;

        case 3:
            if(type == 0)
            {
                int index = selectedItem.selectedIndex;
                Device.setLanguage(Device.getLanguages()[index][1]);
            }
            break;

        case 17:
        case 18:
            if(type == 0)
                idleTimeout = 0;
            break;

        case 21:
        case 65596:
        case 16:
        case 65600:
            if(Board.current == null)
                break;
            // Only presses above half the screen height plus the arrow height are tested against
            // the arrows; a hit on either side turns the page and the break keeps it from reaching
            // the page widget.
            if(type == 0 && Board.shownPage >= 0 && Board.links.length > 1 && y <= Device.getHeight() / 2 + Board.leftArrow.getHeight())
            {
                if(x <= Board.leftArrow.getWidth() + 5)
                {
                    if(--Board.page < 0)
                        Board.page = Board.pages.length - 1;
                    break;
                }
                if(x >= Device.getWidth() - Board.rightArrow.getWidth() - 5)
                {
                    if(++Board.page > Board.pages.length - 1)
                        Board.page = 0;
                    break;
                }
            }
            Board.current.pointerEvent(x, y, type);
            break;

        case 22:
        case 23:
        case 24:
            session.pointerPressed(x, y, type);
            break;

        case 19:
        case 25:
        case 27:
        case 28:
        case 29:
        case 65587:
        case 65599:
            break;

        case 20:
        case 65598:
            Popup.pointerPressed(x, y, type);
            break;
        }
    }

    /**
     * Answers flow conditions: states 30, 65601, 65603 and 65612 hold while no language is chosen,
     * 31 asks the session, 32 always holds, every other state is false.
     */
    public final boolean checkCondition(int state)
    {
        switch(state)
        {
        default:
            return false;

        case 30:
        case 65601:
        case 65603:
        case 65612:
            if(selectedIndex == -1)
                return true;
            else
                return false;

        case 31:
            return session.apply(2);

        case 32:
            return true;
        }
    }

    /**
     * Draws the state widget, then the overlay on top only in states 7 and 65559, the same states
     * that accept the digit sequence.
     */
    public final void paintOverlay(int state, Graphics graphics, Widget widget)
    {
        widget.paint(graphics);
        if(featureSixteen && (state == 65559 || state == 7) && overlay != null)
            overlay.paint(graphics);
    }

    private static void clearBackground(Graphics graphics)
    {
        Widget.fillBackground(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 6152443, 6152443, 3);
    }

    /**
     * Carries out menu commands: redraw, volume from the current widget, a daily entry pick, input
     * mode, language choice, exit and music toggles.
     */
    public final void onAction(int state, int command)
    {
        switch(command)
        {
        default:
            break;

        case -286:
        case -256:
        case 10:
            Platform.view.dirty = true;
            break;

        case -284:
        case -270:
        case 12:
            // Command 12 reads volume from item state 1 and the others from item state 2, the
            // slots loadImages fills with the volume for states 1, 65567 and 65575; a sample sound
            // follows.
            int slot = -1;
            if(command == 12)
                slot = 1;
            else
            if(command == -284)
                slot = 2;
            else
            if(command == -270)
                slot = 2;
            Device.setVolume(currentItem.itemStates[slot]);
            Device.playSound(65553, 1);
            break;

        case -265:
            // Offsets 0, 1 and 2 pick three different entries around the same daily start.
            pendingChoiceIndex = pickRandomIndex(2);
            break;

        case -264:
            pendingChoiceIndex = pickRandomIndex(1);
            break;

        case 13:
        case -263:
            pendingChoiceIndex = pickRandomIndex(0);
            break;

        case -261:
        case -260:
        case -259:
        case -258:
        case -257:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            int option = -1;
            // Only commands 5 and 6 select input modes 0 and 1; every other listed command passes
            // -1.
            if(command == 5)
                option = 0;
            else
            if(command == 6)
                option = 1;
            DCFiesta2Go.setInputMode(option);
            break;

        case 14:
            // Applied and saved only when it differs from the device's language, so picking the
            // current language writes nothing.
            selectedIndex = pendingChoice.selectedIndex;
            if(selectedIndex != Device.getLanguage())
            {
                game.applyLanguage(selectedIndex);
                saveSettings();
            }
            break;

        case 15:
            DCFiesta2Go.shutdown();
            DCFiesta2Go.exitApp();
            break;

        case 16:
            // Both music commands drop the style array, so states 2 and 3 later apply null styles.
            setMusicEnabled(true);
            labels = null;
            break;

        case 17:
            setMusicEnabled(false);
            labels = null;
            break;

        case 18:
            selectedIndex = selectedItem.selectedIndex;
            game.applyLanguage(selectedIndex);
            saveSettings();
            selectedItem = null;
            break;
        }
    }

    /**
     * Returns the device text for textId, except where state 0 or 7 substitutes another id, the
     * session status text or null for certain items.
     */
    public final String getItemText(int state, int textId, int item)
    {
        switch(state)
        {
        default:
            break;

        case 0:
            if(item == 0 && useFullAscii)
                textId = 127;
            break;

        case 7:
            if(item == 0)
                return session.getStatusText();
            if(item == 12)
                return null;
            if(item == 2 || item == 6)
                return null;
            break;
        }
        return Device.getText(textId);
    }

    /**
     * Phase 1 attaches styles and remembers the language lists of states 3 and 4; phase 2 writes
     * the device volume into the item state that onAction's volume commands read back.
     */
    public final void loadImages(int state, Widget widget, int phase)
    {
        if(phase == 1)
        {
            switch(state)
            {
            default:
                break;

            case 2:
                widget.applyStyles(null, labels, labels);
                break;

            case 3:
                selectedItem = widget;
                widget.applyStyles(null, labels, labels);
                break;

            case 4:
                pendingChoice = widget;
                break;
            }
        } else
        if(phase == 2)
        {
            int volume = Device.getVolume();
            switch(state)
            {
            default:
                break;

            case 1:
                widget.itemStates[1] = volume;
                break;

            case 65567:
                widget.itemStates[2] = volume;
                break;

            case 65574:
                // State 65574 clears every item state and then marks only the first as set.
                for(int index = 0; index < widget.itemCount; index++)
                    widget.itemStates[index] = 0;

                widget.itemStates[0] = 1;
                break;

            case 65575:
                widget.itemStates[2] = volume;
                break;
            }
        }
    }

    /**
     * Slots 3 and 4 are hidden when only one language exists; slot 3 is also hidden once a
     * language has been chosen.
     */
    public final boolean isSlotAvailable(int slot)
    {
        if(slot == 3 || slot == 4)
        {
            if(slot == 3 && selectedIndex != -1)
                return false;
            if(Device.getLanguages().length == 1)
                return false;
        }
        return true;
    }

    public final boolean acceptsInput(int group, int value)
    {
        if(group == 0)
        {
            if(value == 1)
                return true;
        } else
        if(group == 4)
        {
            int k;
            // Group 4 accepts 8 and 10 through 20, leaving out 9.
            if((k = value) == 8 || k == 10 || k == 11 || k == 12 || k == 13 || k == 14 || k == 15 || k == 16 || k == 18 || k == 19 || k == 17 || k == 20)
                return true;
        }
        return false;
    }

    public final int getProgress(int state)
    {
        switch(state)
        {
        case 0:
            return 0;

        case 4:
            return 10;

        case 7:
            return 2;

        case 8:
            return 1;
        }
        return 0;
    }

    /**
     * Stage 7 loads the splash image in phase 0 and the banner in later phases, the banner only if
     * it is not already loaded; paintPage draws them in states 17 and 18.
     */
    public final void loadStage(int state, int phase)
    {
        switch(state)
        {
        default:
            break;

        case 7:
            if(phase == 0)
            {
                splashImage = ImageLoader.loadImage(262473, 0, 65536);
                break;
            }
            if(bannerImage == null)
                bannerImage = Device.loadImage(65536);
            break;
        }
    }

    /**
     * Dropping both references lets the splash and banner images be collected once stage 7 is
     * done.
     */
    public final void releaseImages(int state)
    {
        switch(state)
        {
        default:
            break;

        case 7:
            splashImage = null;
            bannerImage = null;
            break;
        }
    }

    public final int getItemKind(int state)
    {
        switch(state)
        {
        default:
            return 0;

        case 19:
        case 20:
        case 21:
        case 24:
        case 25:
        case 28:
        case 65596:
        case 16:
        case 65600:
            return 1;
        }
    }

    /**
     * States 65537, 8 and 17 get offset 0; all others get 75.
     */
    public final int getOffset(int state)
    {
        if(state == 65537 || state == 8 || state == 17)
            return 0;
        else
            return 75;
    }

    /**
     * Activation stops the sound and clears lastCursor so the next enterState starts its track
     * afresh.
     */
    public final void setActive(boolean active)
    {
        if(active)
        {
            Device.stopSound();
            lastCursor = -1;
        }
    }

    public final void handleTick(int state, int value)
    {
        switch(state)
        {
        default:
            break;

        case 19:
            break;

        case 20:
            // The single format argument is the text "0".
            String args[] = {(new StringBuffer()).append("").append(0).toString()};
            Popup.show(Device.format(Device.getText(130), args));
            break;

        case 21:
            Board.start();
            break;

        case 24:
            // State 24 applies session mode 4 before falling into the restart shared with state
            // 22.
            session.apply(4);
            // fall through

        case 22:
            session.restart();
            break;

        case 65596:
            showDetail(0);
            break;

        // The menu layout's page 16 is this detail, reached by its action 13 (the pick -263 makes).
        case 16:
        case 65600:
            showDetail(pendingChoiceIndex);
            break;
        }
    }

    public final void onRelease(int state, int value)
    {
    }

    /**
     * Turning music on restores volume 3 only when it was 0, otherwise it keeps the current
     * volume; turning it off sets 0.
     */
    private static void setMusicEnabled(boolean enabled)
    {
        int volume = Device.getVolume();
        if(enabled)
        {
            if(volume == 0)
                volume = 3;
        } else
        {
            volume = 0;
        }
        Device.setVolume(volume);
    }

    public final void saveSettings()
    {
        // Byte 0 holds the language index and byte 1 the volume; the third byte stays 0 and the
        // constructor does not read it.
        byte settings[] = new byte[3];
        settings[0] = (byte)selectedIndex;
        settings[1] = (byte)Device.getVolume();
        Device.saveRecord("settings", settings, 1);
    }

    public final void requestBack()
    {
        exitRequested = true;
    }

    /**
     * Decides per state and item whether the append methods add the item; anything not ruled out
     * is shown.
     */
    private boolean checkAccess(int state, int item)
    {
        switch(state)
        {
        case 0:
            if(item == 1)
                return false;
            break;

        default:
            break;

        // In state 1 only items 1 and 5 are always shown, item 4 only with more than one language,
        // and items 0, 2 and 3 are hidden.
        case 1:
            if(item == 0)
                return false;
            if(item == 1)
                return true;
            if(item == 2)
                return false;
            if(item == 4)
            {
                if(Device.getLanguages().length > 1)
                    return true;
                else
                    return false;
            }
            if(item == 3)
                return false;
            if(item == 5)
                return true;
            break;

        case 7:
            // Items 9 and 8 follow device properties 6 and 5 read in the constructor; item 0
            // appears only when the session has status text.
            if(item == 9)
                return featureSix;
            if(item == 8)
                return featureFive;
            if(item == 6)
                return false;
            if(item == 0)
                return session.getStatusText() != null;
            if(item == 12)
                return false;
            if(item == 2)
                return true;
            break;

        case 65540:
        case 65569:
            if(item != 5 && item != 5)
            {
                if(item == 6)
                {
                    String names[];
                    // Item 6 needs a second board name, and the branch below makes item 8 need a
                    // third; item 5 is always hidden in these states.
                    if((names = Board.getNames()).length < 2 || names[1] == null)
                        return false;
                } else
                if(item == 8)
                {
                    String names[];
                    if((names = Board.getNames()).length < 3 || names[2] == null)
                        return false;
                } else
                if(item == 8)
                {
                    String names[];
                    if((names = Board.getNames()).length < 4 || names[3] == null)
                        return false;
                }
            } else
            {
                return false;
            }
            break;

        case 65559:
            if(item == 2)
                return false;
            break;
        }
        return true;
    }

    /**
     * First value 101 clears the widget's content before filling; language states build one item
     * per language, listed states stay empty and the rest go to the listener.
     */
    public final void dispatchItem(int state, Widget widget, int first, int count, int last)
    {
        if(first == 101)
            widget.setContent(null, null);
        switch(state)
        {
        default:
            listener.fillItems(state, widget, first, count, last);
            break;

        case 2:
            widget.init(first, count, last);
            break;

        case 65543:
        case 65545:
        case 65546:
        case 65556:
        case 65560:
        case 65573:
        case 65581:
            break;

        case 3:
        case 4:
            String languages[][] = Device.getLanguages();
            if(state == 3)
            {
                widget.init(first, languages.length, last);
            } else
            {
                listener.fillItems(state, widget, first, languages.length, last);
            }
            // State 3 items send command 18, which applies selectedItem; state 4 items send 14,
            // which applies pendingChoice.
            int command = state == 3 ? 18 : 14;
            for(int index = 0; index < languages.length; index++)
                widget.addTextItemImages(index, 0, languages[index][0], null, command);

            break;
        }
    }

    /**
     * An image loader takes precedence; the text is passed only when there is no loader.
     */
    public final void setLabel(Widget widget, String text, ImageLoader imageLoader)
    {
        widget.setTitle(imageLoader != null ? null : text, imageLoader);
    }

    public final void setLabelImage(Widget widget, String text, Image image, int anchor)
    {
        widget.setTitle(image != null ? null : text, image, anchor);
    }

    public final void setSlotValue(Widget widget, int value, int slot)
    {
        widget.itemValues[slot] = value;
    }

    /**
     * Items checkAccess rejects are skipped; a loader for the choice or its options selects the
     * graphic form.
     */
    public final void appendChoice(int state, Widget widget, int item, String text, ImageLoader imageLoader, Image images[], String options[], ImageLoader optionLoader, Image optionImages[], int command)
    {
        if(!checkAccess(state, item))
            return;
        if(imageLoader != null || optionLoader != null)
            widget.addGraphicChoice(item, text, imageLoader, options, optionLoader, command);
        else
            widget.addChoice(item, text, images, options, optionImages, command);
    }

    public final void appendItem(int state, Widget widget, int item, int column, String text, ImageLoader imageLoader, Image images[], int command)
    {
        if(!checkAccess(state, item))
            return;
        String label = text;
        String firstText = Device.getText(107);
        String secondText = Device.getText(128);
        // In state 7 items 1 and 2 take device texts 107 and 128 and items 3 to 5 are left out; in
        // state 8 items 0 to 6 take fixed device texts and item 7 is left out.
        if(state == 7)
            switch(item)
            {
            default:
                break;

            case 1:
                label = firstText;
                break;

            case 2:
                label = secondText;
                break;

            case 3:
            case 4:
            case 5:
                return;
            }
        else
        if(state == 8)
        {
            String chosen;
            switch(item)
            {
            case 0:
                chosen = Device.getText(62);
                break;

            case 1:
                chosen = Device.getText(64);
                break;

            case 2:
                chosen = Device.getText(66);
                break;

            case 3:
                chosen = Device.getText(68);
                break;

            case 4:
                chosen = Device.getText(76);
                break;

            case 5:
                chosen = Device.getText(74);
                break;

            case 6:
                chosen = Device.getText(70);
                break;

            case 7:
                return;

            default:
                chosen = label;
                break;
            }
            label = chosen;
        }
        if(imageLoader != null)
            widget.addSpriteItem(item, column, label, imageLoader, command);
        else
            widget.addTextItemImages(item, column, label, images, command);
    }

    public final void appendRange(int state, Widget widget, int item, String text, ImageLoader imageLoader, Image images[], int minimum, int maximum, int value)
    {
        if(!checkAccess(state, item))
            return;
        if(imageLoader != null)
            widget.addGraphicRange(item, text, imageLoader, minimum, maximum, value);
        else
            widget.addRange(item, text, images, minimum, maximum, value);
    }

    public final void applyValue(Widget widget, int value)
    {
        widget.setMode(value);
    }

    /**
     * Every widget gets a 6-pixel side margin except the full-screen default; type 14 sits near
     * the top with height capped by a third of the screen, three states take the lower half, type
     * 11 variant 1 fills below 8 pixels, and types 4, 5, 16 and 9 are centered at their measured
     * size.
     */
    public final void layoutWidget(int state, Widget widget)
    {
        int screenWidth = Device.getWidth();
        int screenHeight = Device.getHeight();
        int width = screenWidth;
        int height = screenHeight;
        int x = 0;
        int y = 0;
        int type;
        if((type = widget.type) == 14)
        {
            x = 6;
            y = 8;
            width = screenWidth - 12;
            height = widget.measureHeight(width, screenHeight / 3);
        } else
        if(state == 65545 || state == 65542 || state == 65582)
        {
            x = 6;
            y = screenHeight >> 1;
            width = screenWidth - 12;
            height = screenHeight >> 1;
        } else
        if(widget.type == 11 && widget.variant == 1)
        {
            x = 6;
            y = 8;
            width = screenWidth - 12;
            height = screenHeight - 8;
        } else
        if(widget.type == 4 || widget.type == 5 || widget.type == 16 || widget.type == 9)
        {
            width = widget.measureWidth(screenWidth - 12);
            height = widget.measureHeight(width, screenHeight);
            // Subtraction binds tighter than the shift, so on a 240-wide screen a 200-wide widget
            // gets x = (240 - 200) >> 1 = 20.
            x = screenWidth - width >> 1;
            y = screenHeight - height >> 1;
        }
        // Type 10 keeps its box but moves the top down by the header height computed from
        // stringTableC, shrinking the height to match.
        if(type == 10)
        {
            int header = Widget.getHeaderHeight(stringTableC);
            widget.setBounds(x, y + header, width, height - header);
        } else
        {
            widget.setBounds(x, y, width, height);
        }
    }

    /**
     * Splash states and the two language states take no navigation; all others do.
     */
    public final boolean isNavigable(int state)
    {
        switch(state)
        {
        default:
            return true;

        case 17:
        case 18:
        case 2:
        case 3:
            return false;
        }
    }

    public final void paintTransition(Graphics graphics, int width, int x, int y, int left, int right)
    {
        // A side value of 2 on either side draws the progress bar; other transitions are painted
        // by the listener.
        if(left == 2 || right == 2)
            DCFiesta2Go.drawProgressBar(graphics, 0, 0, width, 0);
        else
            listener.paintTransition(graphics, width, x, y, left, right);
    }

    public static void drawIcon(Graphics graphics, int width)
    {
        DCFiesta2Go.drawProgressBar(graphics, 0, 0, width, 0);
    }

    /**
     * Returns the tables in the order C, B, A, not the constructor's parameter order.
     */
    public final Object[][] getTables()
    {
        return (new Object[][] {
            stringTableC, stringTableB, stringTableA
        });
    }

    public final void setReturnCode(int code)
    {
        returnCode = code;
    }

    /**
     * Builds a one-entry page from the entry's name and its values from lists 1, 3, 0 and 2, in
     * that order.
     */
    private static void showDetail(int index)
    {
        String names[] = {
            Board.getNames()[index]
        };
        int first = Board.getValues(1)[index];
        int second = Board.getValues(3)[index];
        int third = Board.getValues(0)[index];
        int fourth = Board.getValues(2)[index];
        Board.show(new int[] {first}, new int[] {second}, new int[] {third}, new int[] {fourth}, names, 34, 5);
    }

    // picks one of the named entries, rotating with the day of the month
    private int pickRandomIndex(int offset)
    {
        int day = Calendar.getInstance().get(Calendar.DATE);
        int filled = 0;
        int start = day / 7 * 3;
        int count = 0;
        String names[] = Board.getNames();
        for(int index = 0; index < names.length; index++)
            if(names[index] != null)
                count++;

        // Collects the positions of named entries so the pick skips null slots and returns a real
        // board index.
        int indices[] = new int[count];
        String current[] = Board.getNames();
        for(int index = 0; index < current.length; index++)
            if(current[index] != null)
                indices[filled++] = index;

        int pick = (start + offset) % count;
        return indices[pick];
    }

    /**
     * Builds a centered box of three quarters of the screen, 180 by 240 at (30, 40) on a 240 by
     * 320 screen, with two text rows, and keeps it for 5000 ms of update ticks.
     */
    private void showCheatOverlay()
    {
        if(featureSixteen)
        {
            int width = Device.getWidth() - (Device.getWidth() >> 2);
            int height = Device.getHeight() - (Device.getHeight() >> 2);
            int x = Device.getWidth() - width >> 1;
            int y = Device.getHeight() - height >> 1;
            overlayTimer = 5000;
            overlay = new Widget();
            overlay.init(1, 2, 0);
            overlay.setTitle(Device.getText(-2), null, 1);
            overlay.addTextItemImages(0, 1, Device.getText(3), null, -1);
            overlay.addTextItemImages(1, 1, Device.getText(-2), null, -1);
            overlay.itemValues[0] = 1;
            overlay.setMode(4);
            overlay.setBounds(x, y, width, height);
        }
    }

    /**
     * Disposes the overlay and clears the reference so paintOverlay stops drawing it.
     */
    private void hideOverlay()
    {
        if(featureSixteen && overlay != null)
        {
            overlay.dispose();
            overlay = null;
        }
    }

    /**
     * Reads device property 16 once when the class loads, before any instance exists.
     */
    static 
    {
        featureSixteen = Device.getProperty(16) != null;
    }
}
