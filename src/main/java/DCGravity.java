/*
 * Boots the program in six incremental loading steps, one per update call, then passes update,
 * paint, key and state events to the current DialogScene. The first update only arms the loader.
 * Each later call runs the step at stepIndex, and the call after the last step installs rootStage
 * as the pending scene. Step order matters, since the fonts from step 1 feed the Config built in
 * step 3. paint shows a bar that fills its first half while loading and its second half from the
 * scene's reported progress.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCGravity extends AppHost {

    private DialogScene rootStage;
    private DialogScene currentStage;
    /**
     * Scene to switch to. update copies it into currentStage before driving it, so paint and
     * handleKey see a new scene only after the next update.
     */
    private DialogScene pendingStage;
    /**
     * Latest progress from the current scene, which paint reads as 0 to 100. Once it reads -1 it
     * is no longer updated, and paint draws the scene itself from then on.
     */
    private int progress;
    /**
     * loaded and loading are both false until the first update; loading is true during the steps,
     * then loaded stays true.
     */
    private boolean loaded;
    private boolean loading;
    private int totalSteps;
    private int stepIndex;

    /**
     * Set once loadLayout has parsed the item table; restart clears it so the next call parses
     * again.
     */
    private boolean dataLoaded;

    private ImageFont headerLabel;
    private ImageFont bodyLabel;
    private ImageFont titleLabel;

    public DCGravity() {
    }

    // Runs one loading step per call until everything is loaded, then drives the current scene.
    public final void update(int delta) {
        if (!loaded && !loading) {
            totalSteps = 6;
            stepIndex = 0;
            loading = true;
            return;
        }
        if (loaded) {
            if (pendingStage != currentStage) {
                currentStage = pendingStage;
            }
            if (currentStage != null) {
                currentStage.update(delta);
                if (progress != -1) {
                    progress = currentStage.getProgress();
                }
            }
            return;
        }
        // Reached on the call after step 5. The scene is first updated on the call after this one.
        if (stepIndex >= totalSteps) {
            loaded = true;
            loading = false;
            pendingStage = rootStage;
            onLoaded();
            return;
        }
        switch (stepIndex) {
            case 0:
                SpriteResources.loadPalettes();
                break;
            case 1:
                try {
                    // A label gets a built-in MIDP font (face 32, monospace) only when its image
                    // did not load; otherwise its Font stays null.
                    Font hdrFont = null, bodyFont = null, titleFont = null;
                    Image hdrImg = MainCanvas.loadImage(65543);
                    Image bodyImg = MainCanvas.loadImage(65539);
                    Image titleImg = MainCanvas.loadImage(65537);
                    if (hdrImg == null) {
                        hdrFont = Font.getFont(32, 0, 8);
                    }
                    if (bodyImg == null) {
                        bodyFont = Font.getFont(32, 1, 8);
                    }
                    if (titleImg == null) {
                        titleFont = Font.getFont(32, 1, 0);
                    }
                    headerLabel = new ImageFont(hdrImg, MainCanvas.openStream(65544), hdrFont, 0, -1);
                    bodyLabel = new ImageFont(bodyImg, MainCanvas.openStream(65540), bodyFont, 0xFFFFFF, 0);
                    titleLabel = new ImageFont(titleImg, MainCanvas.openStream(65538), titleFont, 0xFFFF00, 0);
                    ItemList.setFonts(titleLabel, headerLabel, bodyLabel);
                    MainCanvas.setTextRenderer(titleLabel);
                } catch (IOException ex) {
                }
                break;
            case 2:
                Sprite[] upFrames = SpriteResources.loadSprites(new int[]{65559, 65561, 65560});
                Sprite[] downFrames = SpriteResources.loadSprites(new int[]{65562, 65564, 65563});
                SpritePlayer up = new SpritePlayer(upFrames, true);
                SpritePlayer down = new SpritePlayer(downFrames, true);
                ItemList.upArrow = up;
                ItemList.downArrow = down;
                ItemList.paddingTop = 0;
                // The padding is the tallest up-arrow sequence plus 2 px, so heights 10, 12 and 8
                // give 14. setSequence selects each sequence so getHeight reads it, which leaves
                // the last one selected.
                for (int i = 0; i < up.getSequenceCount(); i++) {
                    up.setSequence(i, -1, true);
                    ItemList.paddingTop = Math.max(ItemList.paddingTop, up.getHeight() + 2);
                }
                ItemList.paddingBottom = 0;
                for (int i = 0; i < down.getSequenceCount(); i++) {
                    down.setSequence(i, -1, true);
                    ItemList.paddingBottom = Math.max(ItemList.paddingBottom, down.getHeight() + 2);
                }
                break;
            case 3:
                // Uses the three labels from step 1, which is why this step comes after it.
                rootStage = new DialogScene(65536, new Config(this, titleLabel, headerLabel, bodyLabel));
                break;
            case 4:
                loadLayout();
                break;
            case 5:
                for (int i = 0; i < SpriteResources.getPendingCount(); i++) {
                    SpriteResources.loadNextFrame();
                }
                break;
        }
        stepIndex++;

    }

    /**
     * The loading steps filled the frame-time window with long frames, so timing starts anew.
     */
    private void onLoaded() {
        resetTimer();
    }

    private void loadLayout() {
        if (!dataLoaded) {
            byte[] data = MainCanvas.loadResource(327688);
            DataInputStream raw = new DataInputStream(new ByteArrayInputStream(data));
            int ptr = 0;
            int length = data.length;
            
            Image img = null;
            try {
                // Each record is 11 bytes: op (1), idx (4), flag (1), value (4) and extra (1),
                // matching the step in ptr. A value of -1 means no image; flag 1 takes the image
                // from SpriteResources, and any other flag loads it through MainCanvas.
                while (ptr < length) {
                    int op = raw.read();
                    int idx = raw.readInt();
                    int flag = raw.read();
                    boolean spriteMode = flag == 1;
                    int value = raw.readInt();
                    int extra = raw.read();
                    ptr += 11;
                    img = null;
                    if (value != -1) {
                        if (spriteMode) {
                            img = SpriteResources.getImage(value);
                        } else {
                            img = MainCanvas.loadImage(value);
                        }
                    }
                    MainCanvas.putItem(op, idx, img, extra);
                }
            } catch (IOException ex) {
            }
            // Set even when a short trailing record makes readInt throw, so a partial table is not
            // parsed again before restart.
            dataLoaded = true;
        }
    }

    public final void paint(Graphics g) {
        if (loading) {
            // Loading fills 0 to 50 percent; after 3 of 6 steps this is 3 * 50 / 6 = 25.
            drawProgressBar(g, stepIndex * 50 / totalSteps);
            return;
        }
        if (currentStage != null) {
            if (progress != -1) {
                // Scene progress maps onto the second half, so 40 gives 50 + 20 = 70.
                drawProgressBar(g, 50 + (progress >> 1));
                return;
            }
            currentStage.paint(g);
        }
    }

    public final void handleKey(int key, int mode) {
        // Keys are dropped while loading. Before the first update currentStage is still null, so
        // keys are dropped then as well.
        if (loading) {
            return;
        }
        if (currentStage != null) {
            currentStage.handleKey(key, mode);
        }
    }

    public final void onState(int state) {
        // State 1 is the resume after an interruption and 5 the demo's play time running out;
        // both wait until the loading steps have finished.
        if (loading) {
            return;
        }
        if (currentStage != null) {
            if (state == 1) {
                currentStage.deactivate();
            } else if (state == 5) {
                currentStage.reset();
            }
        }
    }

    public final void restart(int levelIndex) {
        // rootStage exists only once loading has finished. If restart runs before step 4,
        // dataLoaded is true afterwards and step 4 parses nothing.
        if (loaded) {
            rootStage.activate();
        }
        MainCanvas.setLevelIndex(levelIndex);
        dataLoaded = false;
        loadLayout();
    }

    private static void drawProgressBar(Graphics g, int percent) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
        // The bar is half the canvas width wide and height * 8 / 208 tall (at least 5), centred
        // horizontally from mid-height down. On a 176 x 208 canvas that is 88 x 8 at x 44, y 104,
        // and 50 percent fills (84 * 50) / 100 = 42 px inside a 2 px inset.
        int w = MainCanvas.getCanvasWidth() * 88 / 176;
        int h = MainCanvas.getCanvasHeight() << 3;
        h /= 208;
        if (h < 5) {
            h = 5;
        }
        int x = MainCanvas.getCanvasWidth() - w >> 1;
        MainCanvas.getCanvasHeight();
        int filled = ((w - 4) * percent) / 100;
        g.setColor(0xCF660A);
        g.drawRect(x, MainCanvas.getCanvasHeight() / 2, w - 1, h - 1);
        g.fillRect(x + 2, MainCanvas.getCanvasHeight() / 2 + 2, filled, h - 4);
    }
}
