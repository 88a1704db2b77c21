/*
 * Drives a five-world level-select board: it works out which worlds are unlocked and starred from
 * GameLevel progress and score thresholds, scrolls a wide board sprite between world cells, and
 * lists the eight levels of the selected world. The owner calls enterMode with mode 0, then 1,
 * then 2, and later 4 or 5 as needed; after that it feeds key events to handleKey, calls update
 * each tick and paint each frame. handleKey turns key presses into bits in keyMask, and update
 * reads those bits in a small state machine: popup states 1, 4, 5 and 6 show one message each,
 * state 2 becomes idle state 0, state 0 accepts a move and state 3 animates it. update returns 22
 * after storing the chosen level in savedPosition, 7 when lastKey is 5, and -1 otherwise. Much of
 * the progress data sits in public static fields that every instance shares.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelSelectScreen {
    /**
     * Eight-entry list of the selected world's levels; created in enterMode(0) and refilled by
     * drawLevelSelect each time the selected world changes.
     */
    private ItemList levelList;
    /**
     * Bit set of held keys built by handleKey: bits 1 and 2 step the board to the previous and
     * next world, 4 and 8 only run a timed pause, and 16 blocks moves and lets update start the
     * focused level.
     */
    private int keyMask;
    /**
     * One bit per held digit key, bit n for key code 48 + n, so code 53 sets bit 5; set on press
     * and cleared on release.
     */
    private int digitMask;
    /**
     * Key code of the last action-3 event; -1 means none, 5 makes update return 7, and 0 sends
     * update to its start-level branch just as a held bit 16 does.
     */
    private int lastKey = -1;
    /**
     * Time left before a queued move may start; resetDelay sets it to 100 and only state 3 counts
     * it down.
     */
    private int cooldown;
    /**
     * Prefix for each list entry, followed by a space and the 1-based level number.
     */
    private String levelName;
    /**
     * Titles of the five worlds, indexed by selectedLevel and filled in enterMode(2).
     */
    private String[] levelNames;
    /**
     * hintTexts[k] is the bannerText template filled with thresholds[k]; paint shows it for world
     * k + 1 while that world's list is not yet available.
     */
    private String[] hintTexts;
    private String scoreText;
    private String bannerText;
    /**
     * Board sprite whose frames 0 to 4 give each world's cell position; paint draws it 30 pixels
     * down and shifted left by scrollX.
     */
    private SpritePlayer board;
    private SpritePlayer selectedLabel;
    private SpritePlayer lockedLabel;
    private SpritePlayer passedLabel;
    private SpritePlayer starLabel;
    private SpritePlayer scoreLabel;
    private SpritePlayer background;
    private SpritePlayer frame;
    /**
     * Static, so every instance shares it; enterMode(1) loads it once and releaseLabels disposes
     * it.
     */
    public static SpritePlayer menuLabel;
    /**
     * Icon for unlocked levels that have no score yet; static and shared in the same way as
     * menuLabel.
     */
    public static SpritePlayer dimLabel;
    /**
     * Icon shown in the list for locked levels.
     */
    private static SpritePlayer warnLabel;
    private SpritePlayer leftButton;
    private SpritePlayer rightButton;
    /**
     * One label per world; paint draws only the selected world's label over the board.
     */
    private SpritePlayer[] levelLabels;
    /**
     * Key bit (1, 2, 4 or 8) that started the current state-3 move; -1 until the first move.
     */
    private int pendingMove;
    /**
     * Left edge of the visible part of the board, written by stepScroll; 0 puts the board's left
     * edge on screen.
     */
    private int scrollX;
    /**
     * Time elapsed in the current move, clamped to 200 and shared by stepScroll and tickProgress;
     * whichever reaches 200 resets it to 0.
     */
    private int moveProgress;
    /**
     * Global index of the chosen level, 8 * world + index, set just before update returns 22.
     */
    public static int savedPosition = 0;
    public static boolean inLevelSelect;
    /**
     * World w's x is stored at 2w and its y at 2w + 1; enterMode(1) fills the first ten entries
     * from the board's frames.
     */
    private int[] cellBounds;
    /**
     * -1 until the first update, 0 idle, 2 the start state that becomes 0, 3 moving, and 1, 4, 5,
     * 6 popups shown through Config.showMessage.
     */
    private int state;
    /**
     * State to take at the start of the next update; most handlers set this rather than state, so
     * a change lands one tick later.
     */
    private int nextState;
    /**
     * Sum of GameLevel.getWorldTotal over the five worlds, recomputed in enterMode(0) and compared
     * against ScoreThresholds to unlock worlds.
     */
    public static int totalScore;
    /**
     * World whose levels are in levelList; set equal to selectedLevel after each completed move.
     */
    public static int currentLevel;
    public static boolean introShown;
    /**
     * World under the cursor, 0 to 4; releaseLabels resets it to 0.
     */
    public static byte selectedLevel;
    /**
     * levelUnlocked[w] is set once the score reaches the threshold for world w; this class only
     * ever sets entries to true.
     */
    public static boolean[] levelUnlocked = new boolean[5];
    /**
     * starEarned[w] is set when worldProgress[w] equals 8 * (w + 1), the first global index past
     * world w.
     */
    public static boolean[] starEarned = new boolean[5];
    public static boolean tutorialShown;
    private ImageFont titleFont;
    private ImageFont bodyFont;
    /**
     * Counts down from 3000 and wraps; paint shows the world title above 1500 and scoreText below,
     * each for half the cycle.
     */
    private int blinkTimer = 3000;
    
    public LevelSelectScreen(ImageFont titleFont, ImageFont bodyFont) {
        this.titleFont = titleFont;
        this.bodyFont = bodyFont;
    }
    
    /**
     * Runs one setup step per mode. The modes build on each other: mode 1 needs cellBounds from
     * mode 0, and mode 4 needs levelList from 0, the label sprites from 1 and levelName from 2.
     */
    public final void enterMode(int mode) {
        switch(mode) {
            case 0:
                // With -1, paint draws nothing until update first copies nextState into state.
                state = -1;
            	pendingMove = -1;
                cooldown = 0;
                cellBounds = new int[80];
                GameLevel.computeWorldTotal(GameLevel.lastStoryStage / 8);
                totalScore = 0;
                
                // Example: world totals 120, 80, 0, 0, 0 give totalScore 200.
                for(int world = 0; world < 5; ++world) {
                    totalScore += GameLevel.getWorldTotal(world);
                }
                
                // Thresholds are checked from the highest down, so only the first one reached
                // applies: reaching thresholds[k] unlocks and selects world k + 1, and
                // unlockLevels opens every world below it. With thresholds[1] met but not
                // thresholds[2], worlds 0 to 2 become unlocked and world 2 is selected.
                if(totalScore >= ScoreThresholds.thresholds[3]) {
                    levelUnlocked[4] = true;
                    currentLevel = 4;
                    selectedLevel = 4;
                    unlockLevels();
                } else if(totalScore >= ScoreThresholds.thresholds[2]) {
                    levelUnlocked[3] = true;
                    currentLevel = 3;
                    selectedLevel = 3;
                    unlockLevels();
                } else if(totalScore >= ScoreThresholds.thresholds[1]) {
                    levelUnlocked[2] = true;
                    currentLevel = 2;
                    selectedLevel = 2;
                    unlockLevels();
                } else if(totalScore >= ScoreThresholds.thresholds[0]) {
                    levelUnlocked[1] = true;
                    currentLevel = 1;
                    selectedLevel = 1;
                    unlockLevels();
                } else if(selectedLevel < 1) {
                    levelUnlocked[0] = true;
                    selectedLevel = 0;
                    currentLevel = 0;
                    unlockLevels();
                }
                
                // A world earns its star once its progress counter reaches the first level of the
                // next world: 8, 16, 24, 32 or 40.
                if(GameLevel.worldProgress[0] == 8) {
                    starEarned[0] = true;
                }
                
                if(GameLevel.worldProgress[1] == 16) {
                    starEarned[1] = true;
                }
                
                if(GameLevel.worldProgress[2] == 24) {
                    starEarned[2] = true;
                }
                
                if(GameLevel.worldProgress[3] == 32) {
                    starEarned[3] = true;
                }
                
                if(GameLevel.worldProgress[4] == 40) {
                    starEarned[4] = true;
                }

                // One popup is picked per entry, in this order: the intro once, the tutorial once
                // when world 0 progress is exactly 3, the boss message while
                // GameLevel.bossDefeated is set, otherwise straight to state 2. The intro sets
                // only nextState, so state stays -1 and nothing is painted until the first update.
                if(!introShown) {
                    nextState = 1;
                    introShown = true;
                } else if(GameLevel.worldProgress[0] == 3 && !tutorialShown) {
                    nextState = 6;
                    state = 6;
                    tutorialShown = true;
                } else if(GameLevel.bossDefeated) {
                    nextState = 4;
                    state = 4;
                } else {
                    nextState = 2;
                    state = 2;
                }
                // A new list on every mode-0 entry, so any earlier focus is dropped.
                levelList = new ItemList();
                break;
            case 1:
            	// Each sprite is loaded only if it is absent, so a repeated mode 1 reuses what is
            	// loaded; releaseLabels nulls them so the next mode 1 reloads them.
            	if(board == null) {
            		board = new SpritePlayer(SpriteResources.loadSprite(65766), true);
            	}
            	
            	if(lockedLabel == null) {
            		lockedLabel = new SpritePlayer(SpriteResources.loadSprite(65765), true);
            	}
            	
            	if(passedLabel == null) {
            		passedLabel = new SpritePlayer(SpriteResources.loadSprite(65771), true);
            	}
            	
            	if(starLabel == null) {
            		starLabel = new SpritePlayer(SpriteResources.loadSprite(65768), true);
            	}
            	
            	if(selectedLabel == null) {
            		selectedLabel = new SpritePlayer(SpriteResources.loadSprite(65668), true);
            	}
            	
            	if(scoreLabel == null) {
            		scoreLabel = new SpritePlayer(SpriteResources.loadSprite(65789), false);
            	}
            	
            	if(background == null) {
            		background = new SpritePlayer(SpriteResources.loadSprite(65815), true);
            	}
            	
            	if(frame == null) {
            		frame = new SpritePlayer(SpriteResources.loadSprite(65814), true);
            	}
            	
            	if(menuLabel == null) {
            		menuLabel = new SpritePlayer(SpriteResources.loadSprite(65825), false);
            	}
            	
            	if(dimLabel == null) {
            		dimLabel = new SpritePlayer(SpriteResources.loadSprite(65826), false);
            	}
            	
            	if(warnLabel == null) {
            		warnLabel = new SpritePlayer(SpriteResources.loadSprite(65576), false);
            	}
            	
            	// Sprite ids for the world labels, indexed by world.
            	int[] labels = new int[]{65769, 65821, 65770, 65767, 65764};
            	if(levelLabels == null) {
            		levelLabels = new SpritePlayer[5];
            	}
            	
            	// cellBounds holds x, y pairs of each level's frame on the board
            	int offset = 0;
            	for(int level = 0; level < 5; ++level) {
                	if(levelLabels[level] == null) {
                		levelLabels[level] = new SpritePlayer(SpriteResources.loadSprite(labels[level]), false);
                	}
                	// Needs board loaded above and cellBounds allocated by mode 0.
                	cellBounds[offset] = board.getFrame(level).x;
                	cellBounds[offset + 1] = board.getFrame(level).y;
                	offset += 2;
                }
            	
            	// Passing 200 with equal from and to completes the move at once. This centres the
            	// view on the selected world's cell and leaves moveProgress at 0.
            	stepScroll(200, selectedLevel, selectedLevel);
            	break;
            case 2:
            	// Strings 56 to 60 name worlds 0 to 4 in order.
            	levelNames = new String[]{MainCanvas.readString(56), MainCanvas.readString(57), MainCanvas.readString(58), MainCanvas.readString(59), MainCanvas.readString(60)};
            	// scoreText holds totalScore as it is now, so only a later mode-2 call updates it.
            	scoreText = new StringBuffer().append(MainCanvas.readString(67)).append(totalScore).toString();
            	levelName = new String(MainCanvas.readString(61));
            	bannerText = new String(MainCanvas.readString(68));
            	new String(MainCanvas.readString(67));
            	// One hint for each of worlds 1 to 4, each the banner template with that world's
            	// threshold filled in.
            	hintTexts = new String[]{MainCanvas.formatString(bannerText, new String[]{Integer.toString(ScoreThresholds.thresholds[0])}), MainCanvas.formatString(bannerText, new String[]{Integer.toString(ScoreThresholds.thresholds[1])}), MainCanvas.formatString(bannerText, new String[]{Integer.toString(ScoreThresholds.thresholds[2])}), MainCanvas.formatString(bannerText, new String[]{Integer.toString(ScoreThresholds.thresholds[3])})};
            	break;
            case 3:
            	break;
            case 4:
            	// Fills the list for currentLevel; modes 0, 1 and 2 must have run.
            	drawLevelSelect(currentLevel);
            	break;
            case 5:
            	// The arrow sprites are loaded only here, so paint draws them only after mode 5.
            	if(leftButton == null) {
            		leftButton = new SpritePlayer(SpriteResources.loadSprite(65651));
            	}
            	if(rightButton == null) {
            		rightButton = new SpritePlayer(SpriteResources.loadSprite(65658));
            	}
            	break;
        }

    }
    
    /**
     * Disposes each sprite loaded by mode 1 and nulls it so a later mode 1 reloads it. levelLabels
     * is indexed without a null check, so mode 1 must have run first. The three static labels are
     * shared, so this clears them for every instance.
     */
    public final void releaseLabels() {
        if(board != null) {
        	board.dispose();
        	board = null;
        }
        
        if(selectedLabel != null) {
        	selectedLabel.dispose();
        	selectedLabel = null;
        }
        
        if(starLabel != null) {
        	starLabel.dispose();
        	starLabel = null;
        }
        
        if(passedLabel != null) {
        	passedLabel.dispose();
        	passedLabel = null;
        }
        
        if(background != null) {
        	background.dispose();
        	background = null;
        }
        
        if(frame != null) {
        	frame.dispose();
        	frame = null;
        }
        
        if(lockedLabel != null) {
        	lockedLabel.dispose();
        	lockedLabel = null;
        }
        
        if(scoreLabel != null) {
        	scoreLabel.dispose();
        	scoreLabel = null;
        }
        
        for(int i = 0; i < 5; ++i) {
            if(levelLabels[i] != null) {
                levelLabels[i].dispose();
            }
            
            levelLabels[i] = null;
        }
        
        if(menuLabel != null) {
        	menuLabel.dispose();
        	menuLabel = null;
        }
        
        if(dimLabel != null) {
        	dimLabel.dispose();
        	dimLabel = null;
        }
        
        if(warnLabel != null) {
        	warnLabel.dispose();
        	warnLabel = null;
        }
        
        // The next entry starts from world 0 unless mode 0 picks another.
        selectedLevel = 0;
        inLevelSelect = false;
    }
    
    /**
     * Action 0 sets the key's bits and action 1 clears them; action 3 only stores the code in
     * lastKey; other actions leave the masks alone.
     */
    public final void handleKey(int keyCode, int action) {
        // The level list receives keys only while the selected world is unlocked, so a locked
        // world's entries can't take focus through keys.
        if(levelUnlocked[selectedLevel]) {
            levelList.handleKey(keyCode, action);
        }
      	
       int gameKey;
       
        if(action != 0 && action != 1) {
            if(action == 3) {
                lastKey = keyCode;
            }
        } else {
        	gameKey = MainCanvas.mapKey(keyCode);
        	int bit = 0;
        	// Maps game keys 50, 52, 53, 54 and 56 to bits 4, 1, 16, 2 and 8; any other key gives
        	// 0, so only digitMask can change.
        	switch(gameKey) {
            	case 50:
            		bit = 4;
            		break;
            	case 52:
            		bit = 1;
            		break;
            	case 53:
            		bit = 16;
            		break;
            	case 54:
            		bit = 2;
            		break;
            	case 56:
            		bit = 8;
        	}

        	if(action == 0) {
        		keyMask |= bit;
        		if(keyCode >= 48 && keyCode <= 57) {
        			// keyCode - 48 picks the bit, so code 57 sets bit 9.
        			digitMask |= 1 << keyCode - 48;
        		}
        	} else {
        		keyMask &= ~bit;
        		if(keyCode >= 48 && keyCode <= 57) {
        			digitMask &= ~(1 << keyCode - 48);
        		}
        	}
        }
    }

    /**
     * Advances one tick of elapsed time. It applies nextState, runs popup states, then either acts
     * on the held keys or starts the focused level. It returns 7 when lastKey is 5, 22 with
     * savedPosition set when a level is chosen, and -1 otherwise.
     */
    public final int update(int elapsed) {
 
    	// Adding 3000 before the modulo keeps the result in 0 to 2999 while elapsed is at most
    	// blinkTimer + 3000; for example, 100 - 250 + 3000 gives 2850.
    	blinkTimer = (blinkTimer - elapsed + 3000) % 3000;
        
        // Applies the state change requested on the previous tick.
        if(nextState != state) {
        	state = nextState;
        }
        
        // Outside popups the items are rebuilt each tick: item 0 only while the focused level is
        // unlocked, item 5 always.
        if(state != 1 && state != 4 && state != 5 && state != 6) {
            MainCanvas.clearItems();
            if(!isLevelLocked(selectedLevel, levelList.focusIndex)) {
            	MainCanvas.setItem(0, 0);
            }
            MainCanvas.setItem(5, 0);
        }
        
        // Each popup state shows its message and queues state 2. State 6 switches state at once,
        // going to 4 while the boss message is still due, so the boss popup follows the tutorial
        // on the next tick.
        if(state == 1) {
            Config.showMessage(1, true);
            nextState = 2;
        } else if(state == 4) {
            Config.showMessage(2, true);
            // Cleared so that the boss popup shows only once.
            GameLevel.bossDefeated = false;
            nextState = 2;
        } else if(state == 5) {
            Config.showMessage(3, true);
            nextState = 2;
        } else if(state == 6) {
            Config.showMessage(4, true);
            
            if(GameLevel.bossDefeated) {
                nextState = 4;
                state = 4;
            } else {
                nextState = 2;
                state = 2;
            }
        }

        if (board != null) {
        	board.advance(elapsed);
        }
        
        // Keys are cleared before leaving, so keys held here do not carry over into whatever
        // follows.
        if(lastKey == 5) {
        	clearKeys();
        	MainCanvas.clearItems();

            return 7;
        }else if(lastKey != 0 && (keyMask & 16) == 0) {
            if((keyMask & 2) != 0) {
                if (state == 0) {
                	pendingMove = 2;
                	nextState = 3;
                }
                
            } else if((keyMask & 1) != 0) {
                if (state == 0) {
                	pendingMove = 1;
                	nextState = 3;
                }
            } else if((keyMask & 4) != 0) { 
            	if (state == 0) {
            		pendingMove = 4;
            		nextState = 3;
            	}
            } else if((keyMask & 8) != 0) {
                if (state == 0) {
                	pendingMove = 8;
                	nextState = 3;
                }
            } else if (state == 2) {
            	nextState = 0;
            } else if(state == 3) {
                // A move waits until the cooldown left from the previous move has run out.
                if(cooldown <= 0) {
                    if (pendingMove == 2) {
                        // The selection changes only once the scroll completes; past world 4 it
                        // wraps to 0, and the list is refilled for the new world.
                        if(stepScroll(elapsed, selectedLevel, selectedLevel + 1)) {
                            if(++selectedLevel > 4) {
                                selectedLevel = 0;
                                currentLevel = 0;
                                drawLevelSelect(currentLevel);
                                resetDelay();
                            } else {
                                currentLevel = selectedLevel;
                                drawLevelSelect(currentLevel);
                                resetDelay();
                            }
                        }
                    } else if (pendingMove == 1) {
                    	if(selectedLevel == 0) {
                             // Moving back from world 0 scrolls across to world 4 and selects it.
                             if(stepScroll(elapsed, selectedLevel, selectedLevel + 4)) {
                             	selectedLevel = 4;
                             	currentLevel = 4;
                             	drawLevelSelect(currentLevel);
                             	resetDelay();
                             }
                         } else if(stepScroll(elapsed, selectedLevel, selectedLevel - 1)) {
                         	currentLevel = --selectedLevel;
                         	drawLevelSelect(currentLevel);
                         	resetDelay();
                         }
                    } else if(pendingMove == 8) {
                        // Bits 4 and 8 run the 200-unit timer without changing the selection, then
                        // start the cooldown again.
                        if(tickProgress(elapsed)) {
                            resetDelay();
                        }
                    } else if(pendingMove == 4) {
                    	if(tickProgress(elapsed)) {
                    		resetDelay();
                    	}
                    }
                } else {
                	cooldown = Math.max(cooldown - elapsed, 0);
                }
            }
        } else if(!isLevelLocked(selectedLevel, levelList.focusIndex)) {
            // Converts to the global index: world 3 with focus 5 gives 24 + 5 = 29.
            switch(selectedLevel) {
            	case 0:
            		savedPosition = levelList.focusIndex;
            		break;
                case 1:
                	savedPosition = levelList.focusIndex + 8;
                    break;
                case 2:
                	savedPosition = levelList.focusIndex + 16;
                    break;
                case 3:
                	savedPosition = levelList.focusIndex + 24;
                    break;
                case 4:
                	savedPosition = levelList.focusIndex + 32;
                    break;
            }
            

            clearKeys();
            MainCanvas.clearItems();
            return 22;
        }
        
        // Sprite animations advance on every tick that does not return early, whatever the state.
        if (passedLabel != null) {
        	passedLabel.advance(elapsed);
        }
        
        if (lockedLabel != null) {
        	lockedLabel.advance(elapsed);
        }
        
        if (levelList != null) {
        	levelList.update(elapsed);
        }
        

        if (leftButton != null) {
        	leftButton.advance(elapsed);
        }
        
        if (rightButton != null) {
        	rightButton.advance(elapsed);
        }
        
        if(selectedLabel != null) {
        	selectedLabel.advance(elapsed);
        }
  
        return -1;
    }

    /**
     * A plain 200-unit timer on moveProgress that returns true on the tick it completes and resets
     * the counter. Example: ticks of 80 give 80, then 160, then 240 clamped to 200, which returns
     * true.
     */
    private boolean tickProgress(int elapsed) {
        moveProgress += elapsed;
        if(moveProgress >= 200) {
        	moveProgress = 200;
        }
        
        if(moveProgress == 200) {
        	moveProgress = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets a 100-unit pause before the next move and returns to idle state 0.
     */
    private void resetDelay() {
        cooldown = 100;
        nextState = 0;
    }

    // Scrolls the board from one level's cell towards another; true once the move is complete.
    private boolean stepScroll(int elapsed, int from, int to) {
    	moveProgress += elapsed;
        if(moveProgress >= 200) {
        	moveProgress = 200;
        }
        
        // Moves the view linearly between the two cells. From x 300 to x 460 on a 240-wide canvas,
        // at moveProgress 100 travelled is 80 and scrollX is 300 - 120 + 80 = 260. The view starts
        // centred on the from cell and ends centred on the to cell at 340.
        int distance = cellBounds[to << 1] - cellBounds[from << 1];
        int travelled = moveProgress * distance / 200;
        scrollX = cellBounds[from << 1] - (MainCanvas.getCanvasWidth() >> 1) + travelled;
        // Keeps the view from running past the board's left edge, and pulls it back when its right
        // edge would pass the board's width.
        if(scrollX < 0) {
        	scrollX = 0;
        } else if(scrollX + MainCanvas.getCanvasWidth() > board.getWidth()) {
        	scrollX = board.getWidth() + 80 - MainCanvas.getCanvasWidth();
        }
        if(moveProgress == 200) {
        	moveProgress = 0;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Resets only lastKey and keyMask; digitMask keeps its bits.
     */
    private void clearKeys() {
        lastKey = -1;
        keyMask = 0;
    }
    
    /**
     * Draws back to front: fill, background, board with world label and cursor, markers, frame,
     * arrows, title bar and title, then the level list or a hint. Once state leaves -1, modes 1
     * and 2 must have run.
     */
    public final void paint(Graphics g) {
        if(state == -1) {
            return;
        }
 
        // All board content is shifted left by scrollX and drawn 30 pixels down.
        int offsetX = 0 - scrollX;
        g.setColor(200924);
        g.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
        background.paint(g, 0, 0);
        
    	board.paint(g, offsetX, 30);
        if(selectedLevel > 2) {
        	board.paint(g, (MainCanvas.getCanvasWidth() >> 1) + MainCanvas.getCanvasWidth() / 5, 30);
        }
        // The cursor sits 10 pixels right of the selected cell's frame origin.
        Frame cell = board.getFrame(selectedLevel);
        int markerX = cell.x + 10;
        int markerY = board.getFrame(selectedLevel).y;
        levelLabels[selectedLevel].paint(g, offsetX, 30);
        selectedLabel.paint(g, offsetX + markerX, markerY + 30);
        int x;
        for(int level = 0; level < 5; ++level) {
            // The lockedLabel sprite marks worlds that are not yet unlocked.
            if(!levelUnlocked[level]) {
            	cell = board.getFrame(level);
            	x = cell.x + 10;
            	int y = board.getFrame(level).y;
            	lockedLabel.paint(g, offsetX + x, y + 30);
            }
        }
        
        // Unlocked worlds without a star get the passed marker, and starred worlds get the star
        // instead; both sit one pixel above the cell.
        for(int level = 0; level < 5; ++level) {
        	cell = board.getFrame(level);
        	x = cell.x + 10;
        	int y = board.getFrame(level).y - 1;

        	if(levelUnlocked[level] && !starEarned[level]) {
        		passedLabel.paint(g, offsetX + x, y + 30);
        	}
        }
        
        for(int level = 0; level < 5; ++level) {
        	if(starEarned[level]) {
        		cell = board.getFrame(level);
        		x = cell.x + 10;
        		int y = board.getFrame(level).y - 1;
            	starLabel.paint(g, offsetX + x, y + 30);
        	}
        }
        
        frame.paint(g, 0, 0);
        
        // Arrows are hidden during popups and are absent until mode 5 loads them.
        if(leftButton != null && state != 1 && state != 4  && state != 5 && state != 6) {
        	leftButton.paint(g, leftButton.getWidth(), MainCanvas.getCanvasHeight() >> 1);
        }
        if(rightButton != null && state != 1 && state != 4 && state != 5 && state != 6) {
        	rightButton.paint(g, MainCanvas.getCanvasWidth() - rightButton.getWidth(), MainCanvas.getCanvasHeight() >> 1);
        }
        
        ItemList.boardTitleBar.paint(g, 0, 0);

        // Switches the title between the world name and the score, clipped to the canvas width
        // minus 30.
        if(blinkTimer > 1500) {
        	Config.drawClippedText(g, titleFont, levelNames[selectedLevel], (MainCanvas.getCanvasWidth() >> 4) + 8, 0, MainCanvas.getCanvasWidth() - 30);
        } else {
        	Config.drawClippedText(g, titleFont, scoreText, (MainCanvas.getCanvasWidth() >> 4) + 8, 0, MainCanvas.getCanvasWidth() - 30);
        }
        
      
        // During popups the lower area stays empty.
        if(state == 1  || state == 4 || state == 5 || state == 6) {
            return;
        }

        // World 0 always shows its list. World k shows its list once totalScore reaches
        // thresholds[k - 1]; otherwise it shows hintTexts[k - 1] at three quarters of the canvas
        // height.
        switch(selectedLevel) {
        case 0:
            levelList.paintAt(g, 0, MainCanvas.getCanvasHeight() * 60 / 100 - 10);
            return;
        case 1:
            if(totalScore >= ScoreThresholds.thresholds[0]) {
                levelList.paintAt(g, 0, MainCanvas.getCanvasHeight() * 60 / 100 - 10);
            } else {
                Config.drawClippedText(g, bodyFont, hintTexts[0], 10, (MainCanvas.getCanvasHeight() >> 1) + (MainCanvas.getCanvasHeight() >> 2), MainCanvas.getCanvasWidth() - 20);
            }

            return;
        case 2:
            if(totalScore >= ScoreThresholds.thresholds[1]) {
                levelList.paintAt(g, 0, MainCanvas.getCanvasHeight() * 60 / 100 - 10);
            } else {
                Config.drawClippedText(g, bodyFont, hintTexts[1], 10, (MainCanvas.getCanvasHeight() >> 1) + (MainCanvas.getCanvasHeight() >> 2), MainCanvas.getCanvasWidth() - 20);
            }

            return;
        case 3:
            if(totalScore >= ScoreThresholds.thresholds[2]) {
                levelList.paintAt(g, 0, MainCanvas.getCanvasHeight() * 60 / 100 - 10);
            } else {
                Config.drawClippedText(g, bodyFont, hintTexts[2], 10, (MainCanvas.getCanvasHeight() >> 1) + (MainCanvas.getCanvasHeight() >> 2), MainCanvas.getCanvasWidth() - 20);
            }

            return;
        case 4:
            if(totalScore >= ScoreThresholds.thresholds[3]) {
                levelList.paintAt(g, 0, MainCanvas.getCanvasHeight() * 60 / 100 - 10);
            	} else {
                Config.drawClippedText(g, bodyFont, hintTexts[3], 10, (MainCanvas.getCanvasHeight() >> 1) + (MainCanvas.getCanvasHeight() >> 2), MainCanvas.getCanvasWidth() - 20);
            }
        }
    }
    
    /**
     * Rebuilds the eight entries for one world and moves focus to the next level to play. Each
     * entry reads levelName plus the 1-based number. Locked entries get warnLabel, scored ones get
     * their score after a run of spaces and scoreLabel, and the rest get dimLabel.
     */
    private void drawLevelSelect(int world) {
    	levelList.init(0, 8, 0);
        inLevelSelect = true;

        
        for(int index = 0; index < 8; ++index) {
            if(isLevelLocked(world, index)) {
            	levelList.setItemSprite(index, 0, new StringBuffer().append(levelName).append(" ").append(index + 1).toString(), warnLabel, 22);
            } else if(GameLevel.levelScores[world][index] > 0) {
            	String label = new StringBuffer().append(levelName).append(" ").append(index + 1).append("                                  ").append(GameLevel.levelScores[world][index]).toString();
            	levelList.setItemSprite(index, 0, label, scoreLabel, 22);
            } else {
            	levelList.setItemSprite(index, 0, new StringBuffer().append(levelName).append(" ").append(index + 1).toString(), dimLabel, 22);
            }
        }

        // Progress is a global index, so subtracting 8 * world gives the focus within the world:
        // worldProgress[2] of 19 focuses entry 3, and a finished world (above 23 for world 2)
        // focuses entry 0. Worlds 1 to 4 keep the default focus when progress is 0.
        switch(world) {
        	case 0:
        		levelList.moveFocusTo(GameLevel.worldProgress[world] > 7?0:GameLevel.worldProgress[world]);
        		break;
            case 1:
                if(GameLevel.worldProgress[1] >= 1) {
                    levelList.moveFocusTo(GameLevel.worldProgress[1] > 15?0:GameLevel.worldProgress[1] - 8);
                }
                break;
            case 2:
                if(GameLevel.worldProgress[2] >= 1) {
                    levelList.moveFocusTo(GameLevel.worldProgress[2] > 23?0:GameLevel.worldProgress[2] - 16);
                }
                break;
            case 3:
                if(GameLevel.worldProgress[3] >= 1) {
                    levelList.moveFocusTo(GameLevel.worldProgress[3] > 31?0:GameLevel.worldProgress[3] - 24);
                }
                break;
            case 4:
                if(GameLevel.worldProgress[4] >= 1) {
                    levelList.moveFocusTo(GameLevel.worldProgress[world] > 39?0:GameLevel.worldProgress[4] - 32);
                }
		}

        // The list area spans the full width and about 7/16 of the canvas height.
        levelList.setAnchor(0, 0, MainCanvas.getCanvasWidth(), (MainCanvas.getCanvasHeight() >> 1) - (MainCanvas.getCanvasHeight() >> 4));
    }
  
    // A world's first level needs the score threshold, the others need the previous level cleared.
    public static boolean isLevelLocked(int world, int index) {
        // Index i above 0 opens when the world's progress reaches 8 * world + i. Index 0 of world
        // 0 is always open, and index 0 of worlds 1 to 4 follows the score threshold. Example:
        // worldProgress[3] of 26 opens indices 1 and 2 of world 3 and leaves 3 to 7 locked. A
        // world outside 0 to 4 or an index outside 0 to 7 counts as unlocked.
        switch(world) {
        case 0:
            if(index == 0) {
                return false;
            } else if(index == 1) {
            	if(GameLevel.worldProgress[0] < 1) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 2) {
            	if(GameLevel.worldProgress[0] < 2) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 3) {
            	if(GameLevel.worldProgress[0] < 3) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 4) {
            	if(GameLevel.worldProgress[0] < 4) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 5) {
            	if(GameLevel.worldProgress[0] < 5) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 6) {
            	if(GameLevel.worldProgress[0] < 6) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 7) {
            	if(GameLevel.worldProgress[0] < 7) {
                    return true;
                } else {
                    return false;
                }
            }
            break;
        case 1:
            if(index == 0) {
                if(ScoreThresholds.thresholds[0] > totalScore) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 1) {
                if(GameLevel.worldProgress[1] < 9) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 2) {
                if(GameLevel.worldProgress[1] < 10) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 3) {
                if(GameLevel.worldProgress[1] < 11) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 4) {
                if(GameLevel.worldProgress[1] < 12) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 5) {
                if(GameLevel.worldProgress[1] < 13) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 6) {
                if(GameLevel.worldProgress[1] < 14) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 7) {
                if(GameLevel.worldProgress[1] < 15) {
                    return true;
                }else {
                    return false;
                }
            }
            break;
        case 2:
            if(index == 0) {
                if(ScoreThresholds.thresholds[1] > totalScore) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 1) {
            	if(GameLevel.worldProgress[2] < 17) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 2) {
            	if(GameLevel.worldProgress[2] < 18) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 3) {
            	if(GameLevel.worldProgress[2] < 19) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 4) {
            	if(GameLevel.worldProgress[2] < 20) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 5) {
            	if(GameLevel.worldProgress[2] < 21) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 6) {
            	if(GameLevel.worldProgress[2] < 22) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 7) {
            	if(GameLevel.worldProgress[2] < 23) {
                    return true;
                }else {
                    return false;
                }
            }
            break;
        case 3:
            if(index == 0) {
                if(ScoreThresholds.thresholds[2] > totalScore) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 1) {
            	if(GameLevel.worldProgress[3] < 25) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 2) {
            	if(GameLevel.worldProgress[3] < 26) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 3) {
            	if(GameLevel.worldProgress[3] < 27) {
                    return true;
                } else {
                    return false;
                }
            } else if(index == 4) {
            	if(GameLevel.worldProgress[3] < 28) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 5) {
            	if(GameLevel.worldProgress[3] < 29) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 6) {
            	if(GameLevel.worldProgress[3] < 30) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 7) {
            	if(GameLevel.worldProgress[3] < 31) {
                    return true;
                }else {
                    return false;
                }
            }
            break;
        case 4:
            if(index == 0) {
                if(ScoreThresholds.thresholds[3] > totalScore) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 1) {
            	if(GameLevel.worldProgress[4] < 33) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 2) {
            	if(GameLevel.worldProgress[4] < 34) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 3) {
            	if(GameLevel.worldProgress[4] < 35) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 4) {
            	if(GameLevel.worldProgress[4] < 36) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 5) {
            	if(GameLevel.worldProgress[4] < 37) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 6) {
            	if(GameLevel.worldProgress[4] < 38) {
                    return true;
                }else {
                    return false;
                }
            } else if(index == 7) {
            	if(GameLevel.worldProgress[4] < 39) {
                    return true;
                }else {
                    return false;
                }
            }
            break;
        }
        return false;
    }
 
    /**
     * Unlocks every world below selectedLevel; with selectedLevel 0 it does nothing, so world 0
     * relies on its own flag.
     */
    private static void unlockLevels() {
        for(int i = 0; i < selectedLevel; ++i) {
        	levelUnlocked[i] = true;
        }
    }
    
}
