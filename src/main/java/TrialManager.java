/**
 * Limits launches and shows one of three dialogs before play continues. The constructor reads a
 * link property, a timeout in seconds and a launch limit, and counts launches in the "pc" record.
 * If the count passes the limit, dialogState is set to 1. dialogState picks one of three ItemList
 * screens, which advance builds on first use and then drives. A response either returns 4, which
 * tears the screens down for a later rebuild, or finishes and destroys the app. Without a link
 * property, handleCommand does nothing, advance returns 2 and getStatus returns 2.
 */
public final class TrialManager implements Runnable {
    ItemList currentScreen;
    private ItemList[] screens;
    private String linkUrl;
    int dialogState = 0;
    int pendingState;
    int timeoutMs;
    boolean exiting;
    private int usedCount;
    private int limit;
    private boolean linkEnabled;
    boolean hasLink;
    boolean finished;

    public TrialManager() {
        this.linkUrl = MainCanvas.getProperty(10);
        this.hasLink = this.linkUrl != null;
        // A missing property also counts as enabled, because "nolink".equals(null) is false.
        this.linkEnabled = !"nolink".equals(this.linkUrl);
        String s;
        // parseInt is not guarded here, so a non-numeric property throws out of the constructor.
        if ((s = MainCanvas.getProperty(11)) != null) this.timeoutMs = Integer.parseInt(s) * 1000;
        String t;
        if ((t = MainCanvas.getProperty(12)) != null) {
            this.limit = Integer.parseInt(t);
            if (this.limit != 0) {
                // count launches in the "pc" record against the limit
                byte[] data;
                if ((data = MainCanvas.readRecord("pc")) != null) {
                    // The count lives in a single byte, so once it passes 127 the saved value
                    // wraps to -128.
                    this.usedCount = data[0];
                } else {
                    data = new byte[1];
                }
                this.usedCount++;
                data[0] = (byte) this.usedCount;
                MainCanvas.saveRecord("pc", data, 1);
                // With a limit of 3, the fourth launch makes usedCount 4, which selects dialog 1.
                if (this.usedCount > this.limit) this.dialogState = 1;
            }
        }
    }

    public final boolean handleCommand(int cmd) {
        if (!this.hasLink) return false;
        // Command 2 re-selects dialog 0 or 1 from the launch count, and command 4 selects dialog
        // 2; only these return true.
        if (cmd == 2) {
            MainCanvas.setReadOnly();
            if (this.usedCount > this.limit) this.dialogState = 1;
            else this.dialogState = 0;
            return true;
        }
        if (cmd == 4) {
            this.exiting = false;
            this.dialogState = 2;
            return true;
        }
        return false;
    }

    public final int advance(int soft) {
        if (!this.hasLink) return 2;
        if (this.finished) return 0;
        int result = 0;
        if (this.screens == null) this.buildScreens();
        // After a state change, the first call only switches to the new screen and resets it, so
        // responses are read from the next call on.
        if (this.currentScreen != null && this.currentScreen == this.screens[this.dialogState]) {
            int[] response;
            if ((response = this.currentScreen.update(soft)) != null) {
                // response[1] carries the soft key code set in buildScreens: 1 and 5 return 4, 24
                // opens the link and finishes, and 6 finishes.
                if (response[1] == 1) {
                    this.exiting = true;
                    result = 4;
                } else if (response[1] == 24) {
                    AppHost.openUrl(this.linkUrl);
                    this.finished = true;
                } else if (response[1] == 5) {
                    this.exiting = true;
                    result = 4;
                } else if (response[1] == 6) this.finished = true;
            }
        } else {
            this.currentScreen = this.screens[this.dialogState];
            this.currentScreen.reset();
        }
        // A result of 4 resets to dialog 0, clears items and drops the screens, so the next call
        // rebuilds them with fresh counts.
        if (result != 0) {
            this.dialogState = 0;
            MainCanvas.clearItems();
            this.currentScreen = null;
            this.screens = null;
        }
        if (this.finished) {
            // Exceptions from destroyApp are swallowed, and later calls return 0 because finished
            // stays true.
            try {
                AppHost.instance.destroyApp(false);
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    public final void run() {
    }

    public final void buildScreens() {
        String esetText = MainCanvas.readString(182);
        String statusText;
        if (this.limit > 0) {
            // Shows launches left as limit - usedCount + 1; with limit 5 and usedCount 2 it shows
            // 4. The "\\n" literal is a backslash followed by n, not a newline character.
            esetText = esetText + "\\n" + MainCanvas.formatString(MainCanvas.readString(183), new String[]{"" + (this.limit - this.usedCount + 1)});
            if (this.usedCount > this.limit) statusText = MainCanvas.readString(184);
            else statusText = MainCanvas.readString(185);
        } else statusText = MainCanvas.readString(185);
        String closedText;
        String licenseText;
        if (this.linkEnabled) {
            // Item 24 is registered only when the link is enabled, which matches soft key 24 being
            // set only in that case below.
            MainCanvas.putItem(24, 186, null, 0);
            licenseText = statusText + "\\n" + MainCanvas.readString(40);
            closedText = MainCanvas.readString(49);
        } else {
            closedText = MainCanvas.readString(187);
            licenseText = statusText + "\\n" + closedText;
        }
        // Indices match dialogState: 0 is the start dialog, 1 is the over-limit dialog and 2 is
        // the dialog opened by command 4.
        this.screens = new ItemList[3];
        String titleText = MainCanvas.readString(188);
        this.screens[0] = new ItemList();
        this.screens[0].init(1, 2, 0);
        this.screens[0].setTitle(titleText, null, 1);
        this.screens[0].setItem(1, 1, esetText, null, 0);
        this.screens[0].softKeyCodes[0] = 1;
        this.screens[0].layout(MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight(), false);
        this.screens[1] = new ItemList();
        this.screens[1].init(1, 2, 0);
        this.screens[1].setTitle(titleText, null, 1);
        this.screens[1].setItem(1, 1, licenseText, null, 0);
        if (this.linkEnabled) this.screens[1].softKeyCodes[0] = 24;
        this.screens[1].softKeyCodes[1] = 6;
        this.screens[1].layout(MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight(), false);
        this.screens[2] = new ItemList();
        this.screens[2].init(1, 2, 0);
        this.screens[2].setTitle(titleText, null, 1);
        this.screens[2].setItem(1, 1, closedText, null, 0);
        if (this.linkEnabled) this.screens[2].softKeyCodes[0] = 24;
        // With no limit set, usedCount stays 0, so dialog 2 gets code 5, which returns to play
        // instead of finishing.
        if (this.usedCount > this.limit) this.screens[2].softKeyCodes[1] = 6;
        else this.screens[2].softKeyCodes[1] = 5;
        this.screens[2].layout(MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight(), false);
    }

    public final String getLinkUrl() {
        if (!this.hasLink) return null;
        // Returns string 48 from the table, not the stored property value.
        return MainCanvas.readString(48);
    }

    public final int getStatus() {
        if (this.hasLink) return 4;
        return 2;
    }
}
