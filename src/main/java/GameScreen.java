/*
 * Runs one stage-driven screen: every update, paint, key, pointer, load and release callback is
 * routed by stage number to a scene controller (stages 7 and 8), to static `DCFiesta2Go` routines
 * (stages 6 and 11) or to the `HelpScreen` kept in `sharedState[1]` (stage 12). The three-slot
 * `sharedState` array is filled by `DCFiesta2Go.initResources` and passed to those routines; after
 * each stage 6 or 11 tick, slot 2 is read as an `int[]` and its first element is zeroed. The
 * static flags `pendingTransition` and `pendingRefresh` are raised by `reset` and `onHide` and
 * later consumed by `update`, `enterState` and `loadStage`. The menu-building callbacks filter
 * entries through `isAllowed` and attach the shared theme and two `ImageLoader`s. `updateSoftKeys`
 * chooses the sound for each stage.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

    /**
     * Set by `onHide` when the screen is hidden during stage 2, 6, 11 or 12. While it is set,
     * `loadStage` skips loading if the same level is already loaded and the renderer is ready.
     * `enterState` clears it on the next stage change.
     */
    private static boolean pendingRefresh;

    /**
     * Holds -1 when no stage is recorded. Entering stage 0 stores the previous stage here, but
     * only if none is stored yet. `checkCondition` and `onAction` reset it to -1.
     */
    private int pendingState;
    /**
     * Static timestamps shared by all instances; `update` only moves `lastTickTime` forward when a
     * tick actually runs.
     */
    private static long currentTime;
    private static long lastTickTime;

    private DCFiesta2Go midlet;
    FiestaScreen dialog;
    Object[] sharedState;
    private Widget currentComponent;
    private int currentStage;
    private int transitionParam;
    /**
     * Static flag raised by `reset` and `onHide`. While it is set, `updateSoftKeys` does nothing;
     * the next `update` clears it.
     */
    private static boolean pendingTransition;
    /**
     * Sound id last requested by `updateSoftKeys`, or -1 for silence. Setting it back to -1 makes
     * the next non-silent id play again even if it is unchanged.
     */
    private int lastCommand;
    private SceneController sceneController;
    /**
     * Raised by `requestBack`; the next `update` consumes it, sets the dialog return code to 0 and
     * returns 13 before any tick.
     */
    private boolean pendingBack;
    /**
     * Toggles on each stage 10 tick so that its two steps alternate.
     */
    private boolean waitingForKey;
    int lastResult;
    private Theme theme;

    /**
     * Order matters: `initResources` fills the array before it is shared. Both `ImageLoader`s must
     * exist before `dispatchItem` or `fillItems` pass them to `setFonts`.
     */
    public GameScreen(DCFiesta2Go midlet) {
        pendingState = -1;
        lastCommand = -1;
        this.midlet = midlet;
        Object state[] = new Object[3];
        DCFiesta2Go.initResources(state);
        sharedState = state;
        // Each load takes three resource ids, and in both calls the last two ids are equal.
        short primaryData[][] = ImageLoader.loadData(new int[] { 262477, 262479, 262479 }, false);
        short secondaryData[][] = ImageLoader.loadData(new int[] { 262482, 262484, 262484 }, false);
        DCFiesta2Go.activeSprite = new ImageLoader(primaryData);
        DCFiesta2Go.currentFont = new ImageLoader(secondaryData);
        DCFiesta2Go.activeSprite.setFrame(0, 1, true);
        DCFiesta2Go.currentFont.setFrame(0, 1, true);
        theme = new Theme();
        sceneController = Device.createSceneController();
        try {
            // Prepares `Widget` with a ten-slot array and the small plain monospace font. An
            // `IOException` is swallowed, so construction always finishes.
            Widget.setupItem(new Object[10], null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
            // a failed widget initialisation is ignored
        }
        lastCommand = -1;
    }

    /**
     * Forces a full repaint. The next `update` either returns 2 (stages 6, 11, 12) or reapplies
     * the sound for the stage. Clearing `lastCommand` makes that sound restart.
     */
    public final void reset() {
        pendingTransition = true;
        Renderer.fullRepaint = true;
        lastCommand = -1;
    }

    /**
     * Stops the scene in stages 7 and 8, then pauses the game. In gameplay stages both flags are
     * raised so the next `update` returns 2, and `loadStage` can skip a reload when nothing
     * changed.
     */
    public final void onHide() {
        if (currentStage == 7 || currentStage == 8) {
            sceneController.stop();
        }
        Renderer.fullRepaint = true;
        DCFiesta2Go.pauseGame();
        if (currentStage == 6 || currentStage == 2 || currentStage == 12 || currentStage == 11) {
            pendingRefresh = true;
            pendingTransition = true;
        }
    }

    /**
     * `i` is the current stage and `j` is only used in stage 10. The result is the next stage, -2
     * in some end cases, or -1 when nothing changes. Ticks are throttled by wall time.
     */
    public final int update(int i, int j) {
        // This only ever enables input; nothing here disables it.
        if (i != 6 || DCFiesta2Go.gameMode != 0) {
            InputState.enabled = true;
        }
        if (pendingBack) {
            pendingBack = false;
            dialog.setReturnCode(0);
            return 13;
        }
        if (pendingTransition) {
            pendingTransition = false;
            if (i == 6 || i == 11 || i == 12) {
                return 2;
            }
            updateSoftKeys(i);
        }
        int k;
        // The absolute value keeps a clock that moved backwards from giving a negative delta.
        if ((k = (int) ((currentTime = System.currentTimeMillis()) - lastTickTime)) < 0) {
            k = -k;
        }
        // Calls less than 20 ms apart skip the tick and keep the old `lastTickTime`, so the time
        // adds up to the next call. Larger gaps are capped: after a 350 ms pause the tick receives
        // 200.
        if (k >= 20) {
            k = Math.min(k, 200);
            lastTickTime = currentTime;
            switch (i) {
            default:
                break;

            case 7:
            case 8:
                if (sceneController.update(k) != 0) {
                    return -2;
                }
                break;

            // Alternates between two steps. The first tick sets the dialog code to -2 and returns
            // `lastResult`. The next tick selects buffer 1 and falls through to return -1.
            case 10: // '\n'
                if (waitingForKey) {
                    waitingForKey = false;
                    midlet.selectBuffer(1);
                    break;
                } else {
                    dialog.setReturnCode(-2);
                    waitingForKey = true;
                    j = lastResult;
                }
                return j;

            // A non-zero result from the help screen ends it: key flag 1024 is added, the camera
            // is reset and that result becomes the next stage.
            case 12:
                k = ((HelpScreen) sharedState[1]).update(k);
                ((HelpScreen) sharedState[1]).keyState = 0;
                if (k != 0) {
                    DCFiesta2Go.addKeyFlag(1024);
                    DCFiesta2Go.resetCamera();
                    return k;
                }
                break;

            // Maps the game's result codes: 1 goes to stage 2, 3 clears quick mode and re-enters
            // 11, and 2 and 4 both go to 13.
            case 11: // '\013'
                k = DCFiesta2Go.update(sharedState, k);
                ((int[]) sharedState[2])[0] = 0;
                if (k == 1) {
                    return 2;
                }
                if (k == 3) {
                    DCFiesta2Go.quickMode = false;
                    return 11;
                }
                if (k == 2) {
                    return 13;
                }
                if (k == 4) {
                    return 13;
                }
                break;

            // A result of 2 ends the round. In quick mode the game is finished and -2 is returned;
            // otherwise stage 4 follows.
            case 6: // '\006'
                k = DCFiesta2Go.updateFrame(sharedState, k);
                DCFiesta2Go.heldKeys = 0;
                ((int[]) sharedState[2])[0] = 0;
                if (k == 1) {
                    return 2;
                }
                if (k == 2) {
                    if (DCFiesta2Go.quickMode) {
                        Device.finishGame();
                        return -2;
                    } else {
                        return 4;
                    }
                }
                break;
            }
        }
        return -1;
    }

    /**
     * Stage 13 draws nothing. Stages 7 and 8 paint the background under the scene. Unknown stages
     * are left untouched.
     */
    public final void paintPage(int i, Graphics graphics) {
        switch (i) {
        default:
            break;

        case 7:
        case 8:
            Renderer.paintBackground(graphics);
            sceneController.paint(graphics);
            return;

        case 13:
            return;

        case 6: // '\006'
            DCFiesta2Go.drawScreen(graphics);
            break;

        case 11: // '\013'
            DCFiesta2Go.paintScene(sharedState, graphics);
            return;

        case 12: // '\f'
            ((HelpScreen) sharedState[1]).paint(graphics);
            break;
        }
    }

    /**
     * Saves settings when leaving stage 0, so `dialog` must be non-null by then. Finally it
     * records the new stage and remembers the previous one for `getProgress`.
     */
    public final void enterState(int prevStage, int curStage, Widget widget) {
        if (prevStage == 0) {
            dialog.saveSettings();
        }
        if (pendingRefresh) {
            pendingRefresh = false;
        }
        switch (curStage) {
        default:
            break;

        // Keeps the first stage from which the menu was entered until a condition or action clears
        // it.
        case 0: // '\0'
            if (pendingState == -1) {
                pendingState = prevStage;
                break;
            } else {
                break;
            }

        case 6: // '\006'
            DCFiesta2Go.refresh();
            break;

        case 11: // '\013'
            DCFiesta2Go.reset();
            break;

        case 12: // '\f'
            HelpScreen.prepare();
            break;
        }
        // Sound is chosen before `currentStage` changes.
        updateSoftKeys(curStage);
        currentComponent = widget;
        currentStage = curStage;
        transitionParam = prevStage;
    }

    /**
     * Whenever `k` is 3 the first clause is true, so the key is released for every event of kind 3
     * before it is routed.
     */
    public final void onKeyInput(int i, int j, int k) {
        int l = Device.mapKey(j);
        if ((k != 0 || l != 53) && k == 3) {
            Device.releaseKey(j);
        }
        switch (i) {
        default:
            return;

        case 9: // '\t'
        case 13:
            return;

        case 7:
        case 8:
            sceneController.handleKey(j, k);
            return;

        case 6: // '\006'
            DCFiesta2Go.handleCommand(sharedState, j, k);
            break;

        case 11: // '\013'
            DCFiesta2Go.handleKeyEvent(sharedState, j, k);
            return;

        case 12: // '\f'
            ((HelpScreen) sharedState[1]).handleKey(j, k);
            break;
        }
    }

    /**
     * Routed like key input, except the help screen only receives `l`.
     */
    public final void onPointerInput(int i, int j, int k, int l) {
        switch (i) {
        default:
            return;

        case 9: // '\t'
        case 13:
            return;

        case 7:
        case 8:
            sceneController.handlePointer(j, k, l);
            return;

        case 6: // '\006'
            DCFiesta2Go.handlePointerEvent(j, k, l);
            break;

        case 11: // '\013'
            DCFiesta2Go.handlePointerAction(sharedState, j, k, l);
            return;

        case 12: // '\f'
            ((HelpScreen) sharedState[1]).handlePointer(l);
            break;
        }
    }

    /**
     * Answers condition ids 14 to 22; unknown ids give false. Several answers also clear
     * `pendingState` or mark a milestone, so asking the same id twice can give different results.
     */
    public final boolean checkCondition(int i) {
        switch (i) {
            case 14: // '\016'
                return sceneController.isReady(3);
            case 14+1: // '\017'
                pendingState = -1;
                return sceneController.isReady(5);
            case 14+2: // '\020'
                if (!DCFiesta2Go.quickMode) {
                    return true;
                }
                return false;
            case 14+3: // '\021'
                return false;
            case 14+4: // '\022'
            {
                // True only outside quick mode when the menu was entered from stage 11; the record
                // is cleared either way.
                boolean flag = !DCFiesta2Go.quickMode && pendingState == 11;
                pendingState = -1;
                return flag;
            }
            case 14+5: // '\023'
            {
                if (!DCFiesta2Go.hasFlag(1024) && !DCFiesta2Go.quickMode) {
                    return true;
                }
                return false;
            }
            case 14+6: // '\024'
            {
                boolean flag1;
                // The record is cleared only when it matched stage 12.
                if (flag1 = pendingState == 12) {
                    pendingState = -1;
                }
                return flag1;
            }
            case 14+7: // '\025'
            {
                // Fires once when level progress exceeds 12. `milestoneShown` then blocks it for
                // as long as the flag stays set.
                if (!DCFiesta2Go.milestoneShown && DCFiesta2Go.progressOf(DCFiesta2Go.currentLevel) > 12) {
                    DCFiesta2Go.milestoneShown = true;
                    DCFiesta2Go.resetCamera();
                    return true;
                }
                return false;
            }
            case 14+8: // '\026'
            {
                // False when the menu was entered from stage 11 or 12, or from stage 6 in quick
                // mode with game mode 1; true otherwise.
                if (pendingState != 11 && pendingState != 12 && (pendingState != 6 || !DCFiesta2Go.quickMode || DCFiesta2Go.gameMode != 1)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Widgets of type 4 or 5 get a white full-screen fill behind them; all others get the normal
     * background.
     */
    public final void paintOverlay(int i, Graphics graphics, Widget widget) {
        if (isBusyWidget(widget)) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        } else {
            Renderer.paintBackground(graphics);
        }
        widget.paint(graphics);
    }

    /**
     * `j` is the action id. Action 7 applies the volume held in item state 2 and plays a sound at
     * that level. Action 9 restarts play: it leaves quick mode with level and score zeroed, then
     * resets camera, state, objects and events in that order.
     */
    public final void onAction(int i, int j) {
        switch (j) {
        default:
            return;

        case 6: // '\006'
            return;

        case 7: // '\007'
            Device.setVolume(currentComponent.itemStates[2]);
            Device.playSound(0x10011, 1);
            return;

        case 8: // '\b'
            return;

        case 9: // '\t'
            if (DCFiesta2Go.quickMode) {
                DCFiesta2Go.endQuickMode();
                DCFiesta2Go.currentLevel = 0;
                DCFiesta2Go.levelScore = 0;
            }
            DCFiesta2Go.resetCamera();
            DCFiesta2Go.resetGameState();
            DCFiesta2Go.fillObjects(sharedState);
            DCFiesta2Go.clearEvents();
            return;

        case 6+4: // '\n'
            pendingState = -1;
            break;
        }
    }

    /**
     * Only `j` is used; it is the text id looked up on the device.
     */
    public final String getItemText(int i, int j, int k) {
        return Device.getText(j);
    }

    /**
     * Only item id 2 continues: it copies the device volume into item state 2 of widget 0. This is
     * the value that action 7 in `onAction` writes back.
     */
    public final void loadImages(int i, Widget widget, int j) {
        switch (j) {
        default:
            return;

        case 0: // '\0'
        case 1: // '\001'
            return;

        case 2: // '\002'
            j = Device.getVolume();
            break;
        }
        switch (i) {
        default:
            break;

        case 0: // '\0'
            widget.itemStates[2] = j;
            break;
        }
    }

    public final boolean isSlotAvailable(int i) {
        return true;
    }

    /**
     * True only for slot 0 with kind 1 or 2.
     */
    public final boolean acceptsInput(int i, int j) {
        if (j == 2 && i == 0) {
            return true;
        }
        if (j == 1 && i == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int getOffset(int i) {
        return 0;
    }

    public final void handleTick(int i, int j) {
    }

    /**
     * Slot 0 hands control to the game's menu handler; other slots do nothing.
     */
    public final void releaseImages(int i) {
        switch (i) {
        default:
            return;

        case 0: // '\0'
            DCFiesta2Go.handleMenu();
            break;
        }
    }

    /**
     * Reports 100 for stages 6, 11 and 12 unless the previous stage was 0, 18 or 20. Entering 6
     * from 3 gives 100; entering 6 from 0 gives 0.
     */
    public final int getProgress(int i) {
        if (transitionParam != 0 && transitionParam != 18 && transitionParam != 20) {
            switch (i) {
            default:
                return 0;

            case 6: // '\006'
            case 11: // '\013'
            case 12: // '\f'
                return 100;
            }
        } else {
            return 0;
        }
    }

    public final int getItemKind(int i) {
        return 0;
    }

    /**
     * On activation, the sound is stopped and `lastCommand` is cleared, so the next
     * `updateSoftKeys` call starts its sound afresh.
     */
    public final void setActive(boolean flag) {
        if (flag) {
            Device.stopSound();
            lastCommand = -1;
        }
    }

    /**
     * `j` is the loading step. When resuming after `onHide` with the same level loaded and the
     * renderer ready, every step is skipped.
     */
    public final void loadStage(int i, int j) {
        if (pendingRefresh && DCFiesta2Go.loadedLevel == DCFiesta2Go.currentLevel && Renderer.ready) {
            return;
        }
        switch (i) {
        default:
            return;

        case 6: // '\006'
            if (j == 0) {
                Renderer.clearScreen();
            }
            DCFiesta2Go.fillObjectsAt(sharedState, j);
            return;

        case 11: // '\013'
            DCFiesta2Go.handleEvent(sharedState, j);
            return;

        case 12: // '\f'
            // The help screen is created on step 0 only, so later steps rely on that first step
            // having run.
            if (j == 0 && (HelpScreen) sharedState[1] == null) {
                sharedState[1] = new HelpScreen(sharedState);
            }
            ((HelpScreen) sharedState[1]).load(j);
            break;
        }
    }

    /**
     * Only the help screen unloads, and only for a non-zero `j`.
     */
    public final void onRelease(int i, int j) {
        switch (i) {
        default:
            return;

        case 12: // '\f'
            if (j != 0) {
                ((HelpScreen) sharedState[1]).unload();
            }
            break;
        }
    }

    /**
     * Chooses a sound id per stage: -1 means silence. Stage 6 uses the game music except in game
     * modes 1, 2 and 5. Stages 3, 11, 12 and 65559 share one id. A sound only starts when its id
     * differs from `lastCommand`, so moving between stages that share an id keeps it playing.
     */
    private void updateSoftKeys(int i) {
        if (pendingTransition) {
            return;
        }
        int j = -1;
        switch (i) {
        default:
            j = -1;
            break;

        case 14: // '\016'
        case 15: // '\017'
        case 0: // '\0'
        case 1: // '\001'
        case 9: // '\t'
            j = -1;
            break;

        case 6: // '\006'
            if (DCFiesta2Go.gameMode != 2 && DCFiesta2Go.gameMode != 5 && DCFiesta2Go.gameMode != 1) {
                j = DCFiesta2Go.gameMusic();
            }
            break;

        case 11: // '\013'
        case 12: // '\f'
            j = 65550;
            break;

        case 3: // '\003'
        case 65559:
            j = 65550;
            break;
        }
        if (j == -1) {
            Device.stopSound();
        } else if (j != lastCommand) {
            Device.playSound(j, -1);
        }
        lastCommand = j;
    }

    public final void requestBack() {
        pendingBack = true;
    }

	/**
	 * Types 4 and 5 are drawn as centred boxes over a white fill instead of full-screen.
	 */
	private static boolean isBusyWidget(Widget widget) {
        int nextWidget = widget.type;
        if (nextWidget != 4 && nextWidget != 5) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only access level 0 restricts entries. Entry 5 needs normal mode, stage 6 (current or
     * recorded) and game mode 0 or 3. Entry 4 needs stage 6 only. Entries 1 and 3 are hidden.
     * Entry 2 and all other entries are shown.
     */
    private boolean isAllowed(int accessLevel, int playerLevel) {
        switch (accessLevel) {
        default:
            break;

        case 0: // '\0'
            if (playerLevel == 5) {
                if (DCFiesta2Go.quickMode || currentStage != 6 && pendingState != 6 || DCFiesta2Go.gameMode != 0 && DCFiesta2Go.gameMode != 3) {
                    return false;
                } else {
                    return true;
                }
            }
            if (playerLevel == 4) {
                if (currentStage != 6 && pendingState != 6) {
                    return false;
                } else {
                    return true;
                }
            }
            if (playerLevel == 1) {
                return false;
            }
            if (playerLevel == 2) {
                return true;
            }
            if (playerLevel == 3) {
                return false;
            }
            break;
        }
        return true;
    }

    /**
     * Every `i` except 3 gets the shared theme; init must run before fonts are attached.
     */
    public final void dispatchItem(int i, Widget widget, int type, int count, int variant) {
        if (i == 7) {
            widget.theme = theme;
        }
        if (i != 3) {
            widget.theme = theme;
        }
        widget.init(type, count, variant);
        widget.setFonts(DCFiesta2Go.activeSprite, DCFiesta2Go.currentFont);
    }

    /**
     * When a loader is given, the text is dropped and only the loader's graphic is used.
     */
    public final void setLabel(Widget widget, String s, ImageLoader loader) {
        widget.setTitle(loader != null ? null : s, loader);
    }

    public final void setLabelImage(Widget widget, String s, Image image, int i) {
        widget.setTitle(image != null ? null : s, image, i);
    }

    public final void setSlotValue(Widget widget, int value, int index) {
        widget.itemValues[index] = value;
    }

    /**
     * Adds nothing when `isAllowed` rejects the entry. Otherwise a loader selects the sprite item,
     * and without one the text item with images is added.
     */
    public final void appendItem(int accessLevel, Widget widget, int playerLevel, int slotIndex, String label,
            ImageLoader loader, Image[] images, int size) {
        if (isAllowed(accessLevel,playerLevel)) {
            if (loader != null) {
                widget.addSpriteItem(playerLevel, slotIndex, label, loader, size);
            } else {
                widget.addTextItemImages(playerLevel, slotIndex, label, images, size);
            }
        }
    }

    /**
     * Either loader being present selects the graphic choice; the plain image arrays are then
     * ignored.
     */
    public final void appendChoice(int accessLevel, Widget widget, int playerLevel, String label, ImageLoader loader,
            Image[] images, String[] subLabels, ImageLoader subLoader, Image[] subImages, int size) {
        if (isAllowed(accessLevel,playerLevel)) {
            if (loader != null || subLoader != null) {
                widget.addGraphicChoice(playerLevel, label, loader, subLabels, subLoader, size);
            } else {
                widget.addChoice(playerLevel, label, images, subLabels, subImages, size);
            }
        }
    }

    /**
     * The slot and the min/max bounds go to the widget unchanged; only the loader decides between
     * the graphic and plain form.
     */
    public final void appendRange(int accessLevel, Widget widget, int playerLevel, String label, ImageLoader loader,
            Image[] images, int slotIndex, int min, int max) {
        if (isAllowed(accessLevel,playerLevel)) {
            if (loader != null) {
                widget.addGraphicRange(playerLevel, label, loader, slotIndex, min, max);
            } else {
                widget.addRange(playerLevel, label, images, slotIndex, min, max);
            }
        }
    }

    public final void applyValue(Widget widget, int index) {
        widget.setMode(index);
    }

    /**
     * Busy widgets are measured and centred. A 200x100 box on a 240x320 screen lands at x 20, y
     * 110. All other widgets fill the screen from the origin.
     */
    public final void layoutWidget(int widgetIndex, Widget widget) {
        int i = Device.getWidth();
        int j = Device.getHeight();
        int k = 0;
        int l = 0;
        if (isBusyWidget(widget)) {
            int screenWidth = Device.getWidth();
            int screenHeight = Device.getHeight();
            i = widget.measureWidth(screenWidth);
            j = widget.measureHeight(i, screenHeight);
            k = screenWidth - i >> 1;
            l = screenHeight - j >> 1;
        }
        widget.setBounds(k, l, i, j);
    }

    /**
     * Stages 0, 3, 6 and 11 are not navigable; every other stage is.
     */
    public final boolean isNavigable(int i) {
        switch (i) {
        default:
            return true;

        case 3: // '\003'
        case 6: // '\006'
        case 11: // '\013'
        case 0: // '\0'
            return false;
        }
    }

    /**
     * Draws the same thing in both branches: `itemY` 2 draws the icon, and any other value draws a
     * frame. A full repaint is also requested when either state is 0, 1, 2, 3 or 7.
     */
    public final void paintTransition(Graphics canvas, int offset, int cursorIndex, int itemY, int firstState, int secondState) {
        if (firstState != 0 && firstState != 1 && firstState != 2 && firstState != 7 && firstState != 3 && secondState != 0 && secondState != 1 && secondState != 2 && secondState != 7 && secondState != 3) {
            if (itemY == 2) {
                FiestaScreen.drawIcon(canvas, offset);
            } else {
                Renderer.drawFrame(canvas, offset, itemY);
            }
            return;
        } else {
            Renderer.fullRepaint = true;
        }
        if (itemY == 2) {
            FiestaScreen.drawIcon(canvas, offset);
        } else {
            Renderer.drawFrame(canvas, offset, itemY);
        }
    }

    /**
     * Widget indexes 6 and 9 to 14 become single-item message boxes, each built from a pair of
     * consecutive text ids (title, then body). Any other index is initialised with `tabIndex`
     * items. The background is reset first, and fonts are attached last in every case.
     */
    public final void fillItems(int widgetIndex, Widget widget, int type, int tabIndex, int variant) {
        Renderer.resetBackground();
        widget.theme = theme;
        if (widgetIndex == 6) {
            widget.init(type, 1, variant);
            widget.setTitle(Device.getText(62), null);
            widget.addTextItemImages(0, 1, Device.getText(63), (Image[]) null, -1);
        } else if (widgetIndex == 9) {
            widget.init(type, 1, variant);
            widget.setTitle(Device.getText(64), null);
            widget.addTextItemImages(0, 1, Device.getText(65), (Image[]) null, -1);
        } else if (widgetIndex == 10) {
            widget.init(type, 1, variant);
            widget.setTitle(Device.getText(66), null);
            widget.addTextItemImages(0, 1, Device.getText(67), (Image[]) null, -1);
        } else if (widgetIndex == 11) {
            widget.init(type, 1, variant);
            widget.setTitle(Device.getText(68), null);
            widget.addTextItemImages(0, 1, Device.getText(69), (Image[]) null, -1);
        } else if (widgetIndex == 12) {
            widget.init(type, 1, variant);
            widget.setTitle(Device.getText(76), null);
            widget.addTextItemImages(0, 1, Device.getText(77), (Image[]) null, -1);
        } else if (widgetIndex == 13) {
            widget.init(type, 1, variant);
            widget.setTitle(Device.getText(74), null);
            widget.addTextItemImages(0, 1, Device.getText(75), (Image[]) null, -1);
        } else if (widgetIndex == 14) {
            widget.init(type, 1, variant);
            widget.setTitle(Device.getText(70), null);
            widget.addTextItemImages(0, 1, Device.getText(71), (Image[]) null, -1);
        } else {
            widget.init(type, tabIndex, variant);
        }
        widget.setFonts(DCFiesta2Go.activeSprite, DCFiesta2Go.currentFont);
    }

}
