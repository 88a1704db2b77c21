/*
 * Runs the game loop as a MIDlet that posts itself to Display.callSerially, one tick per run call.
 * startApp queues the first tick and, after a pause, flags a resume. Each tick does one-time
 * loading, handles a pending resume, folds the elapsed time into an eight-frame average and
 * advances the exit timeout in the TrialManager options. It then processes input, calls update
 * with the average, repaints and sleeps out the rest of 40 ms. pauseApp and destroyApp set flags
 * that stop the re-posting, and redrawQueued, changed under the object lock, keeps startApp from
 * queueing a tick while one is pending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class AppHost extends MIDlet implements Runnable {
   private long lastTime;
   private int frameIndex;
   /**
    * Raw elapsed times of the last eight ticks, used as a ring indexed by frameIndex; allocated on
    * the first run, so resetTimer needs that pass to have happened.
    */
   private int[] frameTimes;
   /**
    * Sum of the ring entries, each capped at 500, so the average is this sum shifted right by
    * three.
    */
   private int accumulated;
   private boolean started;
   private boolean initialized;
   protected boolean destroyed;
   private boolean destroyRequested;
   private boolean paused;
   private boolean resumePending;
   /**
    * True while a tick is posted; cleared under the lock when the loop stops re-posting, so
    * startApp may queue a new one.
    */
   private boolean redrawQueued;
   static AppHost instance;
   /**
    * When set, the next active tick skips the exit-timeout accounting; every active tick clears
    * it.
    */
   static boolean skipFrame;

   protected AppHost() {
      instance = this;
      MainCanvas.attach(this);
   }

   public void run() {
      try {
         if (!this.initialized) {
            this.frameTimes = new int[8];
            this.resetTimer();
            MainCanvas.loadGameData();
            this.onState(2);
            this.initialized = true;
         }

         if (this.resumePending) {
            this.onState(1);
            MainCanvas.updateTrack(1);
            this.paused = false;
            this.resumePending = false;
            MainCanvas.repaintNow();
         }

         if (!this.paused && !this.destroyed) {
            // average of the last eight frame times, each capped at 500 ms
            long now;
            int elapsed = (int)((now = System.currentTimeMillis()) - this.lastTime);
            this.lastTime = now;
            // Removes the capped value of the slot about to be overwritten before adding the new
            // one: a 600 ms tick adds 500 and stores 600, and later subtracts min(600, 500) = 500,
            // keeping the sum consistent.
            this.accumulated -= Math.min(this.frameTimes[this.frameIndex], 500);
            this.accumulated += Math.min(elapsed, 500);
            this.frameTimes[this.frameIndex] = elapsed;
            this.frameIndex = this.frameIndex + 1 & 7;
            // Divides by eight; right after resetTimer the zeroed slots pull this average down.
            int averageFrame = this.accumulated >> 3;
            if (!skipFrame) {
               TrialManager options = MainCanvas.getOptions();
               int previous;
               if ((previous = this.frameIndex - 1) < 0) {
                  previous = 7;
               }

               int lastFrame = this.frameTimes[previous];
               // While exiting with a nonzero timeout, the raw last frame time accumulates in
               // pendingState; passing timeoutMs sets dialog state 1, ends exiting and reports
               // state 5.
               if (options.exiting && options.timeoutMs != 0) {
                  options.pendingState += lastFrame;
                  if (options.pendingState > options.timeoutMs) {
                     options.dialogState = 1;
                     options.exiting = false;
                     instance.onState(5);
                  }
               }
            }

            skipFrame = false;
            MainCanvas.processInput();
            this.update(averageFrame);
            MainCanvas.updateTrack(2);
            MainCanvas.repaintNow();
         }

         // Paces the loop to 40 ms ticks; a tick that took longer is followed at once.
         long spent = System.currentTimeMillis() - this.lastTime;
         if (spent < 40) {
            Thread.sleep(40 - spent);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // Only a running, unpaused loop re-posts itself; otherwise redrawQueued is cleared so a
         // later startApp can start the loop again.
         if (!this.destroyed && !this.paused) {
            Display.getDisplay(this).callSerially(this);
         } else {
            synchronized(this) {
               this.redrawQueued = false;
            }
         }

      }

      // A self-requested destroy, as openUrl makes, leaves destroyRequested false, so the tick
      // finishes the cleanup and calls notifyDestroyed itself.
      if (this.destroyed && !this.destroyRequested) {
         MainCanvas.stopAndClear();
         MainCanvas.resetPlayer();
         this.onState(3);
         this.notifyDestroyed();
      }

   }

   protected void destroyApp(boolean unconditional) {
      MainCanvas.stopAndClear();
      MainCanvas.resetPlayer();
      this.destroyRequested = unconditional;
      this.destroyed = true;
      if (unconditional) {
         this.onState(3);
      }

   }

   protected void pauseApp() {
      if (!this.paused) {
         MainCanvas.stopMusic();
         MainCanvas.stopAndClear();
         this.onState(0);
         MainCanvas.updateTrack(0);
         this.paused = true;
      }

   }

   protected void startApp() {
      if (this.started && this.paused) {
         // Restarts the clock so the paused interval is not counted as one long frame.
         this.lastTime = System.currentTimeMillis();
         this.resumePending = true;
         synchronized(this) {
            if (this.paused && !this.redrawQueued) {
               this.redrawQueued = true;
               Display.getDisplay(this).callSerially(this);
            }

         }
      } else {
         if (!this.started) {
            MainCanvas.show(true);
            synchronized(this) {
               if (!this.redrawQueued) {
                  this.redrawQueued = true;
                  Display.getDisplay(this).callSerially(this);
               }
            }

            this.started = true;
         }

      }
   }

   public abstract void paint(Graphics g);

   public abstract void update(int delta);

   public abstract void handleKey(int key, int mode);

   public abstract void onState(int state);

   /**
    * A finished game screen restarts the frame timing, as the end of a long load does.
    */
   public final void screenFinished() {
      this.resetTimer();
   }

   public final void resetTimer() {
      this.lastTime = System.currentTimeMillis();
      this.frameIndex = 0;

      for(int i = 0; i < 8; ++i) {
         this.frameTimes[i] = 0;
      }

      this.accumulated = 0;
   }

   public static boolean openUrl(String url) {
      boolean success = true;

      try {
         instance.platformRequest(url);
         // Marks the app destroyed so the loop stops re-posting and a tick then exits it; a failed
         // request returns false and leaves the app running.
         instance.destroyApp(false);
      } catch (Exception e) {
         success = false;
      }

      return success;
   }
}
