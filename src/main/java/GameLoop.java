/**
 * Worker thread that drives the screen state machine kept on the canvas. Each pass sleeps,
 * advances exactly one state, clears key flags and repaints synchronously, until game.shown
 * turns false.
 */
public class GameLoop extends Thread
{
    /**
     * Canvas whose fields hold screenState, nextScreenState, transitionState, the key flags and
     * the counters. This thread reads and writes them directly on every pass.
     */
    DrillerCanvas game = null;
    GameMIDlet midlet = null;
    /**
     * Set only in handleChallenge, when a finished run beats the lowest ranked score.
     */
    NameEntryForm nameForm;
    /**
     * Sleep in ms for splash screens -3, -2 and -1. Passes with a transition running sleep half of
     * it, 40 ms.
     */
    int frameDelay = 80;
    /**
     * Sleep in ms for every other screen while no transition is running.
     */
    int tickDelay = 16;
    /**
     * lastTime and currentTime are read and written only by sleepFrame.
     */
    long lastTime;
    long currentTime;
    MusicPlayer music;
    /**
     * Indexed by game.wipeType together with stepSizes, so both arrays must keep the same length.
     * A phase ends once wipeProgress exceeds the limit. Index 2 steps by 4 past 33 and takes 9
     * ticks (to 36); index 0 steps by 1 past 8 and also takes 9 ticks.
     */
    int[] stepLimits={8,5,33,16,8,16,32,32};
    int[] stepSizes={1,1,4,1,1,1,1,1};
    public GameLoop(DrillerCanvas game, GameMIDlet midlet)
    {
        this.game = game;
        this.midlet = midlet;
        // Building the player loads the key press and logo sounds at once. The other three sounds
        // load later through playMusic.
        this.music = new MusicPlayer();
    }
    /**
     * Only indexes 11, 23 and 46 load a sound; any other index does nothing.
     */
    public void playMusic(int index)
    {
        this.music.loadPlayer(index);
    }
    public void pause(long millis)
    {
        // An interrupted sleep is printed, and the pass goes on early.
        try {
            Thread.sleep(millis);
        } catch(Exception error) {
            error.printStackTrace();
        }
    }
    /**
     * Sleeps out the rest of frameDelay since the last call, with a floor of 1 ms. For example, 30
     * ms elapsed gives a 50 ms sleep, and 95 ms elapsed gives 1 ms.
     */
    protected void sleepFrame()
    {
        this.currentTime = System.currentTimeMillis();
        int delay = 0;
        if ((this.currentTime - this.lastTime) > this.frameDelay) {
            delay = 1;
        } else {
            delay = this.frameDelay - (int)(this.currentTime - this.lastTime);
        }

        try {
            Thread.sleep(delay);
        } catch(Exception error) {
            error.printStackTrace();
        }
        // Stores the time read before sleeping, so the sleep itself counts toward the next
        // interval.
        this.lastTime = this.currentTime;
    }
    /**
     * Transition sequence: phase 3 counts wipeProgress up, phase 2 switches screenState once, and
     * phase 1 counts up again and then calls handleStateChange. Reaching 0 returns control to
     * run().
     */
    public void updateStep()
    {
        if (game.transitionState==3) {
            game.wipeProgress=game.wipeProgress+stepSizes[game.wipeType];
            if (game.wipeProgress>stepLimits[game.wipeType]) {
                game.transitionState=game.transitionState-1;
            }
        } else if (game.transitionState==2) {
            game.transitionState=game.transitionState-1;
            // Screen 0 drops straight to transitionState 0, so it gets no phase 1 and no
            // handleStateChange call.
            if (game.nextScreenState == 0) {
                game.transitionState=0;
            } else if (game.nextScreenState == 1) {
            } else if (game.nextScreenState == 3) {
                // The menu opens with no arrow cooldown. The cursor starts on item 0, or on item 1
                // (the item that starts screen 7) when recordStage is non-zero.
                game.arrowDirection=0;
                game.menuIndex = 0;
                if (game.recordStage != 0) {
                    game.menuIndex = 1;
                }
            } else if (game.nextScreenState == 6) {
                // gameInProgress suppresses the fresh setup, but the game screen is set either
                // way.
                if (!game.gameInProgress) {
                    game.resetFlags();
                    game.enterGame();
                }
                game.setGameScreen(6);
            } else if (game.nextScreenState == 7) {
                if (!game.gameInProgress) {
                    game.resetFlags();
                    game.startNewGame();
                }
                game.setGameScreen(7);
            } else if (game.nextScreenState == 8) {
                // Screens 8 and 9 rewrap their text to width 136 each time they are entered.
                game.wrapText(game.helpText, 136);
            } else if (game.nextScreenState == 9) {
                game.wrapText(game.moreGamesText, 136);
            } else if (game.nextScreenState == 10) {
                // soundChoice 0 stands for music on, matching how screen 10 applies it on exit.
                if (MusicPlayer.musicEnabled) {
                    game.soundChoice = 0;
                } else {
                    game.soundChoice = 1;
                }
            } else if (game.nextScreenState == 11) {
                // Ranks are sorted on each entry to screen 11.
                game.sortRanks();
            }
                // Every case, including 0, ends here. The new screen takes over, nextScreenState
                // goes back to -1 and wipeProgress restarts at 0 for phase 1.
                game.screenState = game.nextScreenState;
                game.nextScreenState = -1;
                game.wipeProgress = 0;
        } else if (game.transitionState==1){
            game.wipeProgress=game.wipeProgress+stepSizes[game.wipeType];
            if (game.wipeProgress>stepLimits[game.wipeType]) {
                game.wipeProgress=0;
                game.transitionState=game.transitionState-1;
                // By now screenState already holds the new screen, so the hook acts on the
                // destination.
                handleStateChange();
            }
        }
    }
    public void run()
    {
        // Within this class only the screen 99 branch sets shown to false, which ends the loop and
        // the thread.
        while (game.shown) {
            if (DrillerCanvas.debugOverlay)
            System.out.println(new StringBuffer().append("runstart=").append(game.screenState)
            .append("intChangeStep=").append(game.wipeProgress).toString());
            // animCount stops while paused, and it wraps from 10000 back to 0.
            if (!game.gameHidden) {
                game.animCount=game.animCount+1;
            }
            if (game.animCount>9999) {
                game.animCount=0;
            }
            // Pause length is 80 ms on splash screens -3, -2 and -1, 16 ms on other screens, and
            // 40 ms on any pass with a transition running.
            if (game.transitionState==0) {
                if (game.screenState != -3) {
                    if (game.screenState != -2) {
                        if (game.screenState != -1) {
                            pause(this.tickDelay);
                            
                        } else
                            pause(this.frameDelay);
                    } else {
                        pause(this.frameDelay);
                    }
                } else {
                    pause(this.frameDelay);
                }
            } else {
                pause(frameDelay/2);
            }
            // A running transition takes the whole pass, so no screen reads keys until
            // transitionState is back at 0.
            if (game.transitionState!=0) {
                updateStep();
            } else if (game.screenState==99) {
                game.saveRankData();
                game.shown = false;
                music.stopAll();
                midlet.quit();
                return;
            } else if (game.gameHidden) {
                // While paused only softKeyRightPressed is read. It resumes with a key sound and
                // applies the pause hook again.
                if (game.softKeyRightPressed == 1) {
                    music.playKeyPress();
                    game.gameHidden = false;
                    handleStateChange();
                }
            } else if (game.screenState==-3) {
                // The splash chain has no wipes between its screens. Screen -3 holds 21 passes
                // (tick 1 to 21), -2 holds 11, and -1 holds 34 and starts the logo sound on pass
                // 13. Every step calls selectWipe, but only the call at -1 is followed by a
                // transition.
                game.tick=game.tick+1;
                if (game.tick>20) {
                    game.screenState=-2;
                    game.tick=0;
                    game.selectWipe(RandomUtil.randomInRange(0,7));
                }
            } else if (game.screenState==-2) {
                game.tick=game.tick+1;
                if (game.tick>10) {
                    game.screenState=-1;
                    game.tick=0;
                    game.selectWipe(RandomUtil.randomInRange(0,7));
                    
                }
            } else if (game.screenState==-1) {
                
                game.tick=game.tick+1;
                if (game.tick==13) {
                    music.playLogo();
                }
                if (game.tick>33) {
                    music.stopAll();
                    game.nextScreenState=-4;
                    game.tick=0;
                    game.transitionState=3;
                    game.selectWipe(RandomUtil.randomInRange(0,7));
                    
                }
            } else if (game.screenState==-4) {
                // softKeyRightPressed leaves with music off and softKeyLeftPressed leaves with
                // music on. Either one goes on to screen 0.
                if (game.softKeyRightPressed == 1) {
                    MusicPlayer.setMusicEnabled(false);
                    game.nextScreenState=0;
                    game.transitionState=3;
                    game.selectWipe(RandomUtil.randomInRange(0,7));
                } else if (game.softKeyLeftPressed == 1) {
                    MusicPlayer.setMusicEnabled(true);
                    game.nextScreenState=0;
                    game.transitionState=3;
                    game.selectWipe(RandomUtil.randomInRange(0,7));
                }

            } else if (game.screenState==0) {
                    
                    // Screen 0 feeds ticks 1, 2, 3 and on to loadStep. At tick 52 it sets
                    // transitionState 2, so the menu appears without an outgoing phase 3.
                    game.tick=game.tick+1;
                    game.loadStep(game.tick);
                    if (game.tick>=52) {
                        game.nextScreenState=3;
                        game.tick=0;
                        game.transitionState=2;
                        game.selectWipe(RandomUtil.randomInRange(0,7));
                    }
            } else if (game.screenState==3) {
            handleMainMenu();
            } else if (game.screenState==8 || game.screenState==9) {
            // The else-if order handles one key per pass: up wins over down, and either wins over
            // the back key.
            if (game.upPressed == 1) {
                game.scrollUp();
            } else if (game.downPressed == 1) {
                game.scrollDown();
            } else if (game.softKeyRightPressed == 1) {
                music.playKeyPress();
                game.nextScreenState=3;
                game.transitionState=3;
                game.selectWipe(RandomUtil.randomInRange(0,7));
            }
        } else if (game.screenState==10) {
            if (game.leftPressed == 1 || game.rightPressed == 1) {
                // Left or right flips the toggle. Switching to 0 plays the key sound with
                // forcePlay, so it is heard even while music is still disabled.
                game.soundChoice=(game.soundChoice+1)%2;
                if (game.soundChoice==0) {
                    music.forcePlay = true;
                    music.playKeyPress();
                    music.forcePlay = false;
                }
            }
            // Leaving by softKeyRightPressed discards the toggle; select or back applies it.
            if (game.softKeyRightPressed == 1) {
                music.playKeyPress();
                game.nextScreenState=3;
                game.transitionState=3;
                game.selectWipe(RandomUtil.randomInRange(0,7));
            } else if (game.softKeyLeftPressed == 1 || game.firePressed == 1) {
                game.nextScreenState=3;
                game.transitionState=3;
                if (game.soundChoice==0) {
                    music.playKeyPress();
                    MusicPlayer.setMusicEnabled(true);
                    
                } else {
                    MusicPlayer.setMusicEnabled(false);
                }
                game.selectWipe(RandomUtil.randomInRange(0,7));
            }
        } else if (game.screenState==6) {
            handleStory();
        } else if (game.screenState==7) {
            handleChallenge();
        } else if (game.screenState==11) {
            // The back key is the only input screen 11 reads.
            if (game.softKeyRightPressed == 1) {
                game.softKeyRightPressed=0;
                game.nextScreenState=3;
                game.transitionState=3;
                game.selectWipe(RandomUtil.randomInRange(0,7));
            }
        } else if (game.screenState==1) {
        }
            // Runs after every branch except quit, including passes spent on a transition or on a
            // paused game.
            game.clearKeyStates();
            game.repaint();
            game.serviceRepaints();
            if (DrillerCanvas.debugOverlay)
            System.out.println("runend");
        }
    }
    private void handleMainMenu()
    {
        // tick advances only during the cooldown set by a move. The cooldown ends after 7
        // ticks.
        if (game.arrowDirection > 0) {
            game.tick=game.tick+1;
        }
        if (game.tick>6) {
            game.tick=0;
            game.arrowDirection = 0;
        }
        // With recordStage 0, moving up from item 2 goes to 1, and item 1 is then skipped to 0.
        // Moving up from 0 wraps to the last item.
        if (game.upPressed == 1 || game.leftPressed == 1) {
            music.playKeyPress();
            game.menuIndex-=1;
            game.arrowDirection = 1;
            game.tick=0;
            if (game.gameInProgress) {
            }
            if (game.recordStage == 0 && game.menuIndex == 1) {
                game.menuIndex = 0;
            }
            if (game.menuIndex<0) {
                game.menuIndex=game.menuItems.length-1;
            }
        } else if (game.downPressed == 1 || game.rightPressed == 1) {
            // With recordStage 0, moving down from 0 goes to 1, which is skipped to 2. Moving past
            // the last item wraps to 0.
            music.playKeyPress();
            game.menuIndex+=1;
            game.arrowDirection = 2;
            game.tick=0;
            if (game.gameInProgress) {
            }
            if (game.recordStage == 0 && game.menuIndex == 1) {
                game.menuIndex = 2;
            }
            if (game.menuIndex>game.menuItems.length-1) {
                game.menuIndex=0;
            }
        } else if (game.softKeyLeftPressed == 1 || game.firePressed == 1) {
            // Items 0 to 5 lead to screens 6, 7, 10, 11, 8 and 9. Items 0 and 1 clear
            // gameInProgress, so updateStep builds a new game for them.
            music.playKeyPress();
            if (game.menuIndex==0) {
                game.shown = true;
                game.gameInProgress = false;
                game.nextScreenState=6;
                game.transitionState=3;
                game.selectWipe(RandomUtil.randomInRange(0,7));
            } else if (game.menuIndex==1) {
                game.shown = true;
                game.gameInProgress = false;
                game.nextScreenState=7;
                game.transitionState=3;
                game.selectWipe(RandomUtil.randomInRange(0,7));
            } else if (game.menuIndex==2) {
                game.nextScreenState=10;
                game.transitionState=3;
                game.selectWipe(RandomUtil.randomInRange(0,7));
            } else if (game.menuIndex==3) {
                game.nextScreenState=11;
                game.transitionState=3;
                game.selectWipe(RandomUtil.randomInRange(0,7));
            } else if (game.menuIndex==4) {
                game.nextScreenState=8;
                game.transitionState=3;
                game.selectWipe(RandomUtil.randomInRange(0,7));
            } else if (game.menuIndex==5) {
                game.nextScreenState=9;
                game.transitionState=3;
                game.selectWipe(RandomUtil.randomInRange(0,7));
            } else if (game.menuIndex==6) {
                // Quit sets 99 with no transition, and run() acts on it on its next pass.
                game.screenState=99;
            }
        } else if (game.gameInProgress && game.softKeyRightPressed == 1) {
            music.playKeyPress();
            game.nextScreenState=game.getGameScreen();
            game.transitionState=3;
            game.selectWipe(RandomUtil.randomInRange(0,7));
        }
    }
    private void handleStory()
    {
        // While the name entry form is open, this screen does nothing per tick.
        if (!game.nameEntryOpen) {
            // softKeyRightPressed pauses play unless play is already paused, the round is over, or
            // the story is on its title, dialogue, result or shop.
            if (game.softKeyRightPressed == 1 && !game.gameHidden && !game.isGameOverShown()
            && game.getState()!=DrillerCanvas.MODE_MESSAGE
            && game.getState()!=DrillerCanvas.MODE_RESULT
            && game.getState()!=DrillerCanvas.MODE_SHOP
            && game.getState()!=DrillerCanvas.MODE_DIALOGUE) {
                // Pausing stops all sound. After resuming, the all-stopped check below restarts
                // the background track.
                music.stopAll();
                music.playKeyPress();
                game.gameHidden = true;
            } else if (game.isGameOverShown()) {
                // tickCounter runs on each pass while the end screen shows, and a tick of 37 or
                // more then sends play back to the menu.
                game.tickCounter();
                // The end screen leaves once tick reaches 37 or on any of these keys, and
                // it clears the shop through resetAll.
                if (game.tick >= 37 || game.softKeyRightPressed == 1 || game.softKeyLeftPressed == 1 || game.firePressed == 1) {
                    music.stopAll();
                    game.shop.resetAll();
                    game.nextScreenState=3;
                    game.tick=0;
                    game.transitionState=3;
                    // No selectWipe is called here, so the wipe chosen last is reused.
                    // gameInProgress is cleared, so the menu cannot return to this game.
                    game.gameInProgress = false;
                }
            } else if (game.isStoryCleared()) {
                game.updateStoryCleared();
            } else if ((game.softKeyLeftPressed == 1)&&(game.getState()!=DrillerCanvas.MODE_RESULT)&&(game.getState()!=DrillerCanvas.MODE_SHOP)) {
                music.stopAll();
                game.nextScreenState=3;
                game.tick=0;
                game.transitionState=3;
                game.selectWipe(RandomUtil.randomInRange(0,7));
            } else {
                // On a normal pass, if none of the five players is started, the background track
                // restarts from the top, and then the story advances one step. An end jingle plays
                // on the pass that reaches game over or clearing. The next pass already takes the
                // matching branch above, so each jingle plays once.
                music.updateStates();
                if (music.states[0] == 0 && music.states[1] == 0 && music.states[2] == 0 && music.states[3] == 0 && music.states[4] == 0) {
                    music.playGameBack();
                }
                game.updateState();
                if (game.isGameOverShown()) {
                    music.playOver();
                }
                if (game.isStoryCleared()) {
                    music.playSuccess();
                }
            }
        }
    }
    /**
     * Per-tick handler for screen 7. It has the same shape as handleStory, but it pauses in any
     * state and checks for a high score at the end.
     */
    private void handleChallenge()
    {
        if (!game.nameEntryOpen) {
            if (game.softKeyRightPressed == 1 && !game.gameHidden && !game.isGameOverShown()) {
                music.stopAll();
                music.playKeyPress();
                game.gameHidden = true;
            } else if (game.isGameOverShown()) {
                game.tickCounter();
                if (game.tick >= 37 || game.softKeyRightPressed == 1 || game.softKeyLeftPressed == 1 || game.firePressed == 1) {
                    music.stopAll();
                    // Beating the lowest entry in rankScores opens the name form and leaves
                    // transitionState at 0, so this handler then idles under nameEntryOpen. For
                    // example, with a lowest entry of 120, depth 150 opens the form, while depth
                    // 120 goes to the menu.
                    if (game.getDepth()>game.rankScores[game.rankScores.length-1]) {
                        game.nameEntryOpen = true;
                        // The form gets the display, the canvas and the depth reached.
                        this.nameForm=new NameEntryForm(game.display, game, game.getDepth());
                        this.nameForm.show();
                    } else {
                        game.nextScreenState=3;
                        game.tick=0;
                        game.transitionState=3;
                        game.selectWipe(RandomUtil.randomInRange(0,7));
                    }
                    game.gameInProgress = false;
                }
            } else if (game.isStoryCleared()) {
                game.updateStoryCleared();
            } else if (game.softKeyLeftPressed == 1) {
                music.stopAll();
                game.nextScreenState=3;
                game.tick=0;
                game.transitionState=3;
                game.selectWipe(RandomUtil.randomInRange(0,7));
            } else {
                music.updateStates();
                if (music.states[0] == 0 && music.states[1] == 0 && music.states[2] == 0 && music.states[3] == 0 && music.states[4] == 0) {
                    music.playGameBack();
                }
                // Challenge play advances through updatePlayer and plays no success sound.
                game.updatePlayer();
                if (game.isGameOverShown()) {
                    music.playOver();
                }
            }
        }
    }
    /**
     * Pause hook after a transition: screen 7 always pauses, and screen 6 pauses only when
     * the story is in MODE_GAME.
     */
    private void handleStateChange()
    {
        if (game.screenState==6) {
            if (game.getState()==DrillerCanvas.MODE_GAME) {
                game.resumeClock();
            }
        } else if (game.screenState==7) {
            game.resumeClock();
        }
    }
}
