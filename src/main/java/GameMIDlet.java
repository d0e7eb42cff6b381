/*
 * MIDlet base class that owns the game thread. Each frame it passes the averaged frame time,
 * painting and input either to one of three Renderables, chosen by SettingsStore.getStage() (the
 * menu model, itself or the game scene), or, while active is set, to its own setup flow. That flow
 * shows a language list and a sound prompt, then runs the subclass's processInput. The constructor
 * builds the view, audio, menu and scene, and startApp starts the thread. pauseApp and destroyApp
 * stop the thread through flags and join it. Repaints run synchronously from the game thread, and
 * the painting flag gates paintCanvas so that only those repaints draw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable, CommandListener, Renderable {

	/**
	 * gameTime holds the milliseconds since resetTiming, summed from uncapped deltas.
	 */
	private int gameTime = -1;

	private long lastFrameTime = -1L;

	private int sampleIndex = -1;

	/**
	 * frameTimes is a ring of the last eight capped deltas; sampleIndex is the next slot to
	 * overwrite, and frameTimeSum is the ring's total.
	 */
	private int[] frameTimes = null;

	private int frameTimeSum = -1;

	/**
	 * Null while the setup flow runs; otherwise it is the state that receives ticks, paints and
	 * input.
	 */
	private Renderable currentState = null;

	protected CommandHost view = null;

	protected AudioControl audio = null;

	protected SumeaVibra vibra = null;

	protected MenuModel menuModel = null;

	protected GameScene gameScene = null;

	private boolean finished = false;

	private boolean started = false;

	private boolean destroying = false;

	private boolean paused = false;

	private boolean initialized = false;

	private boolean showHud = false;

	/**
	 * Set only inside repaintCanvas, so a paint the system requests on its own draws nothing.
	 */
	private boolean painting = false;

	private boolean pendingRefresh = false;

	/**
	 * Set by the first startApp and cleared when the setup flow's processInput returns false;
	 * while it is set, selectState returns null.
	 */
	private boolean active = false;

	/**
	 * screenState is the setup-flow step: -1 is enter, 1 the language list, 2 the sound prompt, 3
	 * the subclass's processInput.
	 */
	public int screenState = -1;

	/**
	 * Filled by commandAction or the FIRE key during setup, and consumed by updateState on the
	 * game thread.
	 */
	private Command pendingCommand = null;

	private boolean menuBuilt = false;

	private Command startCommand = null;

	private Command backCommand = null;

	private int selectedIndex;

	private int itemCount;

	private boolean listBuilt = false;

	private Thread thread = null;

	public static int screenWidth;

	public static int screenHeight;

	private static GameMIDlet instance;

	public GameMIDlet() {
		instance = this;
		try {
			this.frameTimes = new int[8];
			resetTiming();
			this.view = GameFactory.createCanvas();
			// view is cast to Canvas, so the factory must return a Canvas.
			screenWidth = ((Canvas)view).getWidth();
			screenHeight = ((Canvas)view).getHeight();
			this.audio = GameFactory.createAudioControl();
			SettingsStore.setSessionSetting(12, 1);
			this.menuModel = new MenuModel(view);
			SettingsStore.load();
			ResourceLoader.init();
			if (ResourceLoader.getLanguageNames().length == 1) {
				SettingsStore.setSessionSetting(14, 1);
			}
			MenuRenderer.setRoot(menuModel.getRoot());
			SettingsStore.setSessionSetting(15, 1);
			gameScene = GameFactory.createGameScene();
			gameScene.initialize(this, menuModel, view);
		} catch (Throwable ef) {
			return;
		}
	}

	public static GameMIDlet getInstance() {
		return instance;
	}

	/**
	 * The initialized guard makes loadAssets and ResourceLoader.close run at most once.
	 */
	private void initOnce() {
		if (!this.initialized) {
			loadAssets();
			ResourceLoader.close();
			this.initialized = true;
		}
	}

	/**
	 * The first call sets up the scene and settings, shows the view and starts the thread; later
	 * calls go to resumeGame.
	 */
	protected void startApp() {
		try {
			if (this.started) {
				resumeGame();
			} else {
				this.active = true;
				int backlightMode = SettingsStore.getSetting(13);
				// Backlight setting 13 equal to 0 switches the backlight on.
				if (backlightMode == 0) {
					this.view.setBacklight(true);
				}
				setupScene();
				loadSettings();
				this.view.setMidlet(this);
				this.view.show(true);
				if (this.thread == null) {
					this.thread = new Thread(this);
					this.thread.start();
				}
				this.started = true;
			}
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * paused makes the run loop exit. Joining waits for it, and clearing thread lets resumeGame
	 * start a new one.
	 */
	protected void pauseApp() {
		try {
			this.paused = true;
			this.audio.pauseSound();
			// The host may call this from the game thread itself, inside notifyDestroyed.
			if ((this.thread != null) && (this.thread != Thread.currentThread())) {
				try {
					this.thread.join();
					this.thread = null;
				} catch (InterruptedException interruptedException) {

				}
			}
			onPause();
		} catch (Throwable e) {
			return;
		}
	}

	protected void resumeGame() {
		try {
			if (this.screenState == -1) {
				resetLevel();
			}
			SettingsStore.redrawMenu = true;
			// Restarting the frame clock keeps the paused time out of the next frame's delta.
			this.lastFrameTime = System.currentTimeMillis();
			this.paused = false;
			if (this.thread == null) {
				this.thread = new Thread(this);
				this.thread.start();
			}
			if (this.screenState != -1) {
				MenuRenderer.moveSelection(0);
			}
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * finished and destroying are set before the join, so the loop exits without calling
	 * notifyDestroyed itself.
	 */
	protected void destroyApp(boolean unconditional) {
		try {
			this.destroying = true;
			this.finished = true;
			this.audio.pauseSound();
			// The host may call this from the game thread itself, inside notifyDestroyed.
			if ((this.thread != null) && (this.thread != Thread.currentThread())) {
				try {
					this.thread.join();
					this.thread = null;
				} catch (InterruptedException interruptedException) {

				}
			}
			freeResources();
			releaseAll();
			this.gameScene.dispose();
			initOnce();
		} catch (Throwable e) {
			return;
		}
	}

	public void run() {
		try {
			while (!this.finished && !this.paused) {
				// The averaged frame time feeds update and tick, while gameTime is the raw running
				// total.
				int frameDuration = computeFrameTime();
				this.currentState = selectState();
				if (this.currentState != null) {
					this.currentState.applyPending();
					Renderable nextState = selectState();
					// applyPending may change the stage. On a change, the entered state gets
					// onShow and frame timing restarts. activate runs only on the menu-to-scene
					// transition.
					if (this.currentState != nextState) {
						if (nextState != null) {
							nextState.onShow();
							resetTiming();
							if ((nextState == this.gameScene) && (this.currentState == this.menuModel)) {
								this.gameScene.activate();
							}
						}
						this.currentState = nextState;
					} else if (this.currentState == this.menuModel) {
						refreshMenu();
					}
					if (!this.finished && !this.paused) {
						// In stage 1 the MIDlet is its own state, so only tick runs; the other
						// states also get updateGame.
						if (this.currentState != this) {
							updateGame(frameDuration, this.gameTime);
						}
						this.currentState.tick(frameDuration, this.gameTime);
						repaintCanvas();
					}
				} else if (this.active) {
					boolean ok = updateState(frameDuration, this.gameTime);
					if (!this.finished && !this.paused && ok) {
						repaintCanvas();
					}
				}
				// A frame faster than the clock would add nothing to the averaged frame time
				Thread.sleep(20);
			}
			// notifyDestroyed is called only when stage 4 ended the loop, not while destroyApp is
			// running.
			if ((this.finished) && (!this.destroying)) {
				notifyDestroyed();
			}
		} catch (Throwable e) {
			return;
		}
	}
	public void repaintCanvas() {
		this.painting = true;
		Canvas canvas = (Canvas)this.view;
		canvas.repaint();
		// serviceRepaints blocks until paint has run, so painting is true exactly during this
		// frame's paint.
		canvas.serviceRepaints();
		this.painting = false;
	}

	public void paintCanvas(Graphics graphics) {
		if (!this.painting) {
			return;
		}
		if (this.currentState != null) {
			// redrawBackground is a one-shot request to draw the background. renderState sets it
			// on the language screen.
			if ((this.currentState != this) && (SettingsStore.redrawBackground)) {
				renderBackground(graphics);
				SettingsStore.redrawBackground = false;
				SettingsStore.redrawMenu = true;
			}
			this.currentState.paint(graphics, this.showHud);
		} else if (this.active) {
			renderState(graphics);
		}
	}

	/**
	 * During setup, pressed keys go to handleMenuKey; releases and repeats are ignored there.
	 */
	public void keyPressed(int keyCode) {
		if (this.currentState != null) {
			this.currentState.keyPressed(keyCode, this.view.getGameAction(keyCode));
		} else if (this.active) {
			handleMenuKey(keyCode, this.view.getGameAction(keyCode));
		}
	}

	public void keyReleased(int keyCode) {
		if (this.currentState != null) {
			this.currentState.keyReleased(keyCode, this.view.getGameAction(keyCode));
		} else if (this.active) {

		}
	}

	public void keyRepeated(int keyCode) {
		if (this.currentState != null) {
			this.currentState.keyRepeated(keyCode, this.view.getGameAction(keyCode));
		} else if (this.active) {

		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (this.currentState != null) {
			this.currentState.dispatchCommand(command);
		} else if (this.active) {
			// Commands are queued here and handled by the next updateState on the game thread.
			this.pendingCommand = command;
		}
	}

	protected abstract void loadAssets();

	protected abstract void setupScene();

	protected abstract void resetLevel();

	protected abstract void onPause();

	protected abstract void releaseAll();

	protected abstract void loadSettings();

	protected abstract void freeResources();

	protected abstract void onEnterState();

	protected abstract void onExitState();

	protected abstract boolean processInput(int frameDuration, int time);

	protected abstract void renderGame(Graphics graphics);

	protected abstract void renderBackground(Graphics graphics);

	protected abstract void updateGame(int frameDuration, int time);

	protected abstract void refreshMenu();

	public abstract int[] getLevels();

	public abstract void keyPressed(int keyCode, int gameAction);

	private void enterState() {
		onEnterState();
	}

	private void exitState() {
		onExitState();
	}

	private void handleMenuKey(int keyCode, int gameAction) {
		switch (this.screenState) {
			case 1:
				// Key '8' or DOWN and key '2' or UP move within 0..itemCount-1, keeping
				// SettingsStore.selection equal to selectedIndex. Key '5' or FIRE queues the start
				// command.
				if ((keyCode == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) {
					if (this.selectedIndex < this.itemCount - 1) {
						SettingsStore.selection += 1;
						MenuRenderer.moveSelection(1);
						this.selectedIndex += 1;
					}
				} else if ((keyCode == Canvas.KEY_NUM2) || (gameAction == Canvas.UP)) {
					if (this.selectedIndex > 0) {
						SettingsStore.selection -= 1;
						MenuRenderer.moveSelection(-1);
						this.selectedIndex -= 1;
					}
				} else if ((keyCode == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE)) {
					this.pendingCommand = this.startCommand;
				}
				break;
			// Screen 2 takes no keys here; it is answered only through its soft-key commands.
			case 3:
				keyPressed(keyCode, gameAction);
		}
	}

	/**
	 * Setup flow: -1 enters and falls straight into 1, the language list, which is skipped unless
	 * firstRun. Then 2, the sound prompt. Then 3 runs processInput until it returns false,
	 * which goes back to -1 with active cleared. Returns false only then, so that frame is not
	 * repainted.
	 */
	private boolean updateState(int frameDuration, int timestamp) {
		boolean repaint = true;
		switch (this.screenState) {
			case -1:
				enterState();
				this.screenState = 1;
				// The recursion runs case 1 in the same frame right after entering.
				repaint = updateState(frameDuration, timestamp);
				break;
			case 1:
				if (!SettingsStore.firstRun) {
					this.screenState = 2;
					break;
				}
				// The first visit only builds the list and returns; later frames handle the queued
				// command.
				if (!this.listBuilt) {
					String[] locales = ResourceLoader.getLanguageNames();
					this.itemCount = locales.length;
					this.selectedIndex = ResourceLoader.findSystemLanguage();
					this.startCommand = new Command(ResourceLoader.getString(58), Command.OK, 1);
					this.view.setSoftKey(this.startCommand, null);
					MenuRenderer.setListLayout(locales.length, null, -1, 1, 0, 0, screenWidth,
							screenHeight);
					for (int i = 0; i < locales.length; i++) {
						MenuRenderer.setItem(i, null, locales[i], 0);
					}
					// findSystemLanguage returning -1 falls back to the first language.
					if (this.selectedIndex == -1) {
						this.selectedIndex = 0;
					}
					SettingsStore.selection = this.selectedIndex;
					this.listBuilt = true;
					break;
				}
				if (this.pendingCommand != null) {
					if (this.pendingCommand == this.startCommand) {
						ResourceLoader.loadLanguage(this.selectedIndex);
						MenuRenderer.clear();
						this.view.clearSoftKey(this.startCommand);
						this.startCommand = null;
						this.screenState = 2;
					}
					this.pendingCommand = null;
				}
				break;
			case 2:
				if (!this.menuBuilt) {
					this.startCommand = new Command(ResourceLoader.getString(60), Command.OK, 1);
					this.backCommand = new Command(ResourceLoader.getString(63), Command.CANCEL, 1);
					this.view.setSoftKey(this.startCommand, null);
					this.view.setSoftKey(this.backCommand, null);
					MenuRenderer.setLayout(ResourceLoader.loadImage(0, "r"), -1, 1, 0, 0, screenWidth,
							screenHeight);
					MenuRenderer.setTitle(ResourceLoader.getString(78));
					SettingsStore.redrawMenu = true;
					this.menuBuilt = true;
					break;
				}
				if (this.pendingCommand != null) {
					if (this.pendingCommand == this.startCommand) {
						// Accept stores 0 in setting 11 and turns sound on; back stores 1 and
						// turns it off. Either way the prompt is cleared and the flow moves to
						// step 3.
						SettingsStore.setSetting(11, 0);
						if (this.audio != null) {
							this.audio.setSoundEnabled(true);
						}
					} else if (this.pendingCommand == this.backCommand) {
						SettingsStore.setSetting(11, 1);
						if (this.audio != null) {
							this.audio.setSoundEnabled(false);
						}
					}
					MenuRenderer.clear();
					this.view.clearSoftKey(this.startCommand);
					this.view.clearSoftKey(this.backCommand);
					this.startCommand = null;
					this.backCommand = null;
					this.screenState = 3;
					SettingsStore.firstRun = false;
				}
				break;
			case 3:
				if (!processInput(frameDuration, timestamp)) {
					exitState();
					this.screenState = -1;
					this.active = false;
					repaint = false;
				}
				break;
		}
		return repaint;
	}

	private void renderState(Graphics graphics) {
		switch (this.screenState) {
			case 1:
				// Setting both flags on each language-list paint asks for a full redraw.
				SettingsStore.redrawBackground = true;
				SettingsStore.redrawMenu = true;
				MenuRenderer.drawMenu(graphics);
				break;
			case 2:
				MenuRenderer.drawMenu(graphics);
				break;
			case 3:
				renderGame(graphics);
		}
	}

	/**
	 * Seeding all eight samples with 40 ms makes the first averages 40, not a value dragged toward
	 * 0. The sum starts at 320.
	 */
	protected void resetTiming() {
		this.gameTime = 0;
		this.lastFrameTime = System.currentTimeMillis();
		this.sampleIndex = 0;
		for (int i = 0; i < 8; i++) {
			this.frameTimes[i] = 40;
		}
		this.frameTimeSum = (40 * 8);
	}

	// Averages the last eight frame durations, each capped at 500 ms.
	private int computeFrameTime() {
		long now = System.currentTimeMillis();
		int delta = (int)(now - this.lastFrameTime);
		this.gameTime += delta;
		this.lastFrameTime = now;
		if (delta > 500) {
			delta = 500;
		}
		this.frameTimeSum -= this.frameTimes[this.sampleIndex];
		this.frameTimeSum += delta;
		this.frameTimes[this.sampleIndex] = delta;
		// Masking with 7 wraps the index through the eight slots.
		this.sampleIndex = (this.sampleIndex + 1 & 0x7);
		return this.frameTimeSum >> 3;
	}

	/**
	 * Stage 3 and unknown stages keep the current state; stage 4 sets finished, which ends the run
	 * loop.
	 */
	private Renderable selectState() {
		if (this.active) {
			return null;
		}
		switch (SettingsStore.getStage()) {
			case 0:
				return this.menuModel;
			case 1:
				return this;
			case 2:
				return this.gameScene;
			case 3:
				return this.currentState;
			case 4:
				this.finished = true;
				return null;
		}
		return this.currentState;
	}
}
