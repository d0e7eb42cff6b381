/*
 * Runs a 3D racing game on a 176x208 screen using M3G, with one static state number deciding what
 * tick, paint and the key handlers do. A mode screen (state 8) leads to a loading chain (states 11
 * to 18), one step per tick, that reads track worlds, shared mesh pairs, sections and segments
 * from binary resources; a key press in state 19 then starts racing in state 3. While racing, tick
 * advances fixed 50 ms physics steps (input, opponents, movement, wall and car collisions, camera)
 * until they catch up with the race clock. paint draws a 2D sky and horizon, the player's track
 * section and nearby cars in 3D, then the HUD. Finishing passes through states 4, 6, 5 or 7 to
 * result screens, whose keys queue a return to the menu in nextScreen.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// GUI and game logic of the racing game.
public class Ferrari3D extends GameMIDlet implements Renderable {

    // States
    private static final int MENU_START = 0, MENU_INTRO = 2;
    /**
     * State numbers used by name; the other states (3 racing, 4 finished, 6 winner view, 7 time
     * attack results, 8 mode screen, 11 to 19 loading, 666 error screen) appear as literals.
     */
    private static final int MENU_RESULTS = 5, MENU_PAUSE = 20;
    // Modes
    private static final int RACE_TIME_ATTACK = 1, RACE_GP = 2;
    // Texts indices
    private static final int TEXTS_CUSTOMER_CAMPAIGN = 43, TEXTS_TOTAL_TIME = 37, TEXTS_BEST_TIME = 38, TEXTS_ELIMINATED = 35, TEXTS_GET_READY = 34;
    /**
     * Indices passed to ResourceLoader.getString and getFormattedString; TEXTS_TIME is a format
     * taking the three parts filled by splitTime.
     */
    private static final int TEXTS_RESUME = 50, TEXTS_QUIT = 51;
    private static final int TEXTS_OK = 58, TEXTS_BACK = 61;
    private static final int TEXTS_TIME = 42, TEXTS_YOUR_RATIO = 39, TEXTS_KMH = 40, TEXTS_MPH = 41;
    // Settings indices
    private static final int SETTING_SOUND = 11, SETTING_BACKLIGHT = 13, SETTING_LANGUAGE = 14, SETTING_GAME_MODE = 18;
    /**
     * Indices into SettingsStore; for sound, backlight, transmission and speed unit, a value of 0
     * means the option is on.
     */
    private static final int SETTING_SPEED_UNIT = 20, SETTING_TRANSMISSION = 21;

    /**
     * Returned by getLevels as the same array, so a caller writing into it changes this shared
     * value.
     */
    public static final int[] levels = new int[]{3};
    // Sound resources; the low bits are the resource file name
    private static final int SND_START = 0x8000000C, BGM_MENU = 0x8000000D, BGM_COMPLETE = 0x8000000E;
    /**
     * playSound clears the top bit and uses the rest as the resource path, so BGM_RACE,
     * 0x80000012, is read from "/18".
     */
    private static final int BGM_AREA_CLEAR = 0x80000011, BGM_RACE = 0x80000012;

    // CONSTANTS
    private static final int FRAME_DELAY = 50;
    /**
     * Car positions and heights are multiplied by this in updateCamera to get M3G world units.
     */
    private static final float WORLD_SCALE = 500.0F;
    /**
     * Scales the yaw rate change that wall and car impulses give through their lever arms.
     */
    private static final float SPIN_FACTOR = 7.0F;

    /**
     * Language the two soft key commands were built in; refreshMenu rebuilds them when the setting
     * no longer matches.
     */
    private static int lastLocale;
    /**
     * Wrapped loading message built in state 11 and drawn by every loading screen up to state 19,
     * so it must exist before paint reaches those states.
     */
    private static String[] messageLines;
    /**
     * Reused one-element argument array for the ratio format in drawResults.
     */
    private static String[] resultLines = new String[1];
    /**
     * Reused argument array for the total time format in drawResults.
     */
    private static String[] timeParts = new String[3];

    /**
     * Set by a key press during the intro so processInput ends it before its timeout.
     */
    private boolean skipRequested = false;
    /**
     * Time value after which the intro ends, set to the start time plus 6000 ms.
     */
    private int timeoutTick;
    /**
     * Pending screen change set by key and command handlers (1 after results, 2 after quitting)
     * and consumed by applyPending, which resets it to 0.
     */
    private int nextScreen = 0;
    private Command backCommand = null;
    private Command okCommand = null;
    /**
     * Image put on the back soft key while racing.
     */
    private Image titleImage = null;

    ///////////////////////////////////////////////////////////////////////////////////////

    // 3D STUFF

    private Graphics3D graphics3D;
    /**
     * World loaded from "/32" in loading state 14; its meshes are looked up by id to build the
     * track sections.
     */
    private World trackWorld = null;
    /**
     * World loaded from "/33" by loadCarModel, holding the car shown on the winner screens.
     */
    private World menuWorld = null;
    /**
     * World loaded from "/38" in loading state 17, holding the race car bodies, wheels and shadow.
     */
    private World raceWorld = null;
    /**
     * Car mesh from menuWorld, spun on the winner screens.
     */
    private Mesh carMesh = null;
    /**
     * Lights for the winner screens; fillLight is made ambient at one third intensity in
     * loadCarModel.
     */
    private Light keyLight = null;
    private Light fillLight = null;
    private Camera camera;
    private Background background;
    /**
     * Maps a mesh id to the id of the mesh whose geometry it reuses; filled by loadMeshIds and
     * read by loadSections.
     */
    private static Hashtable meshIdMap;
    /**
     * Both transforms are reset and rebuilt each time they are used rather than allocated per
     * frame.
     */
    private Transform cameraTransform;
    private Transform carTransform;
    /**
     * Intro images, loaded in onEnterState and dropped in onExitState.
     */
    private Image footerImage;
    private Image bgImage;
    private Image overlayImage;

    // Images
    private Image menuBackground = null, helpImage = null, resultBackground = null, hudPanel = null, rightPanel = null, unitImage = null;
    private Image timeDigits = null, speedDigits = null, digitSheet = null, finishImage = null;
    private Image horizonImage = null, countdownImage = null, mapImage = null, carMarker = null, signImage = null;
    private Image leftArrow = null, rightArrow = null;

    // Fonts
    private static Font smallFont, largeFont;

    // Game scrolling and rendering
    private int scrollOffset;
    /**
     * Camera yaw in turns, kept in [0, 1) while racing; one turn is 360 degrees and also drives
     * the horizon scroll.
     */
    public static float cameraAngle;

    // Car and opponents
    public static Car[] cars; // 0 is player, 1 to 3 are opponents
    /**
     * Track as a closed ring of segments, each linked to the one before and segment 0 to the last;
     * indices wrap through segmentAt.
     */
    public static Edge[] segments;
    /**
     * Groups of track meshes; segment i uses section i / 4.
     */
    public static MeshAppearance[] sections;
    /**
     * GP cars ordered by segmentCount, leader first; created only in GP mode, where updateRankings
     * sorts it.
     */
    public static Car[] rankedCars; // Used to rank the cars by segment count

    // Normal of the last wall that was hit
    private static float normalX, normalY;

    // Game state and settings.
    public static int state = MENU_START;
    /**
     * RACE_TIME_ATTACK with one car or RACE_GP with four; chosen in onShow from the game mode
     * setting.
     */
    public static int raceMode = 0;
    /**
     * Counts progress bar steps: paint adds one per loading state still to run, then resets it to
     * 0 after drawing.
     */
    private int loadStep;

    /**
     * Which pause menu line is selected; true selects resume.
     */
    private boolean resumeSelected;

    // Menu and input.
    private boolean menuSelection = true; // True if the left image is selected
    /**
     * Mirrors the transmission setting (0 means true); when true, updateSteering brakes
     * automatically before segments slower than the car.
     */
    private boolean autoTransmission;
    /**
     * Mirrors the speed unit setting (0 means true); picks the HUD unit image, the speed factor
     * and the result ratio format.
     */
    private boolean useKmh;

    /**
     * Current steering value, built up in steps by updateSteering and clamped to [-1, 1]; negative
     * turns right.
     */
    private float steering;
    private boolean leftHeld = false;
    private boolean rightHeld = false;
    private boolean brakeHeld = false;
    /**
     * Brake keys: 8 or DOWN brakes straight, 7 and 9 brake while also turning left or right.
     */
    private boolean downHeld = false;
    private boolean downLeftHeld = false;
    private boolean downRightHeld = false;

    // Timing and race time
    public static int raceTime;
    /**
     * raceTime when the player finished; used for the HUD, the 4000 ms delays and the results.
     */
    public static int finishTime;
    public static int bestTime;
    /**
     * Race time already simulated in 50 ms steps; tick runs steps until it passes raceTime, so
     * physics runs at a fixed rate whatever the frame rate.
     */
    public static int accumulatedTime;
    /**
     * Totals of milliseconds spent drawing and updating the race.
     */
    private int renderMillis = 0;
    private int updateMillis = 0;
    /**
     * The last lap time and a sign are drawn on the HUD while raceTime is below these values.
     */
    public static int lapTimeUntil;
    public static int signUntil;
    public static int lapTime;
    /**
     * Milliseconds of braking left; a brake key sets it to 500, so braking continues for the rest
     * of that time after release.
     */
    private int brakeTimer;

    // For timer display
    private static int minutes;
    private static int seconds;
    private static int centiseconds;

    public static int frameCount;
    /**
     * Player's place among the four GP cars, 0 for the leader.
     */
    public static int rankIndex;
    /**
     * Extra places added to rankIndex for display, kept in 0 to 14 by updateRankings; displayed
     * place is rankIndex + handicap + 1, so 18 at the start.
     */
    public static int handicap;
    /**
     * Checked and cleared once per tick; while true in state 3, rankings are recomputed.
     */
    public static boolean segmentCrossed;
    /**
     * Which sign drawHud shows; values 2 to 7 map to three images, each plain or mirrored.
     */
    public static int sign;
    /**
     * Message shown on the red state 666 screen; tick appends each exception's text.
     */
    private static String errorText = "";

    // Sound for audio
    private Player player = null;
    private int currentSoundId = -1;

    /**
     * Resources loaded here are used in every state, so the commands are ready before onShow sets
     * them.
     */
    public Ferrari3D() {
        titleImage = ResourceLoader.loadImage(4, "r");
        backCommand = new Command(ResourceLoader.getString(TEXTS_BACK), Command.BACK, 1);
        okCommand = new Command(ResourceLoader.getString(TEXTS_OK), Command.OK, 1);
        lastLocale = SettingsStore.getSetting(SETTING_LANGUAGE);
    }

    @Override
    protected void loadAssets() {
    }

    /**
     * Small font for body text and pause lines, bold medium font for titles.
     */
    @Override
    protected void setupScene() {
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /**
     * Restarts the music matching the current state: menu music, race music while racing, result
     * music on both result screens.
     */
    @Override
    protected void resetLevel() {
        switch (state) {
            case MENU_START:
                playSound(BGM_MENU, -1, "audio/midi");
                break;
            case 3:
                playSound(BGM_RACE, -1, "audio/midi");
                break;
            case MENU_RESULTS:
            case 7:
                playSound(BGM_COMPLETE, -1, "audio/midi");
                break;
        }
    }

    /**
     * Stops sound; if racing, freezes the race in pause state (tick stops advancing raceTime
     * there) and shows OK instead of back.
     */
    @Override
    protected void onPause() {
        stopSound();
        if (state == 3) {
            state = MENU_PAUSE;
            view.clearSoftKey(backCommand);
            view.setSoftKey(okCommand, null);
        }
    }

    /**
     * Persists the transmission and unit options on release.
     */
    @Override
    protected void releaseAll() {
        saveSettings();
    }

    /**
     * Reads two bytes from the stored record, transmission then unit, in the order saveSettings
     * writes them; any read failure leaves the fields unchanged.
     */
    protected void loadSettings() {
        // Load saved options and set the menu
        try
        {
            DataInputStream input = SettingsStore.openInput("noclass", 1);

            // A byte of 1 means on; anything else means off.
            autoTransmission = (input.readByte() == 1);
            useKmh = (input.readByte() == 1);

            input.close();
            SettingsStore.close();

            // The settings store uses the opposite encoding, 0 for on, so each flag is written
            // inverted.
            if (autoTransmission)
                SettingsStore.setSetting(SETTING_TRANSMISSION, 0);
            else
                SettingsStore.setSetting(SETTING_TRANSMISSION, 1);

            if (useKmh)
                SettingsStore.setSetting(SETTING_SPEED_UNIT, 0);
            else
                SettingsStore.setSetting(SETTING_SPEED_UNIT, 1);
        } catch (Exception e){}
    }

    /**
     * Writes the two option flags as one byte each, 1 for on; errors are ignored.
     */
    protected void saveSettings()
    {
        // Save options
        try
        {
            DataOutputStream output = SettingsStore.openOutput("noclass", 1);

            output.writeByte(autoTransmission?1:0);
            output.writeByte(useKmh?1:0);

            output.close();
            SettingsStore.close();
        } catch (Exception e){}
    }


    /**
     * Returns the game to the start state before the intro runs, and loads the menu images the
     * menu screens draw.
     */
    protected void onEnterState() {
        state = MENU_START;
        footerImage = ResourceLoader.loadImage(5, "r");
        bgImage = ResourceLoader.loadImage(6, "r");
        overlayImage = ResourceLoader.loadImage(7, "r");
        loadMenuImages();
    }

    /**
     * Drops the intro images; they are loaded again on the next onEnterState.
     */
    protected void onExitState() {
        footerImage = null;
        bgImage = null;
        overlayImage = null;
    }

    /**
     * Drives the intro: returns true while it is still running and false once it has handed over
     * to the menu.
     */
    protected boolean processInput(int frameDuration, int time) {
        switch (state) {
            case MENU_START:
                skipRequested = false;
                // The intro lasts 6000 ms unless a key sets skipRequested.
                this.timeoutTick = time + 6000;
                state = MENU_INTRO;
                playSound(SND_START, 1, "audio/midi");
                return true;
            case MENU_INTRO:
                // Keeps the intro going while the deadline has not passed and no key was pressed.
                if (this.timeoutTick >= time && !this.skipRequested) {
                    return true;
                }
                playSound(BGM_MENU, -1, "audio/midi");
                state = MENU_START;
                return false;
        }
        return false;
    }

    /**
     * Draws the intro screen only; other states are drawn by paint.
     */
    protected void renderGame(Graphics g) {
        switch (state) {
            case MENU_INTRO:
                // Anchor 20 is TOP|LEFT; the footer's anchor 36 is BOTTOM|LEFT, so it sits on the
                // bottom edge at y 208.
                g.setClip(0, 0, 176, 208);
                g.drawImage(this.bgImage, 0, 68, 20);
                g.drawImage(this.overlayImage, 0, 0, 20);
                g.drawImage(this.footerImage, 0, 208, 36);
                break;
        }
    }

    @Override
    public void updateGame(int frameDuration, int time) {
    }

    /**
     * Draws only when SettingsStore.redrawBackground is set; screen 4 also gets the help image and
     * a title.
     */
    public void renderBackground(Graphics g) {
        if (SettingsStore.redrawBackground) {
            g.drawImage(menuBackground, 0, 0, 20);
            if (SettingsStore.currentScreen == 4) {
                g.drawImage(helpImage, 88, 60, 17);
                g.setFont(largeFont);
                g.setColor(0xffffff);
                g.drawString(ResourceLoader.getString(7), 12, 34, 20);
            }
            // Clearing this stops a redraw every frame; setting redrawMenu makes the menu draw
            // again over the new background.
            SettingsStore.redrawBackground = false;
            SettingsStore.redrawMenu = true;
        }
    }

    /**
     * Applies settings changed in the menu: sound, backlight, language and the two race options.
     */
    @Override
    protected void refreshMenu() {
        // A sound setting of 0 means sound on.
        boolean soundEnabled = SettingsStore.getSetting(SETTING_SOUND) == 0;

        // Menu music restarts only when the sound setting actually changed.
        if (soundEnabled != audio.isSoundEnabled()) {
            stopSound();
            audio.setSoundEnabled(soundEnabled);
            playSound(BGM_MENU, -1, "audio/midi");
        }
        view.setBacklight(SettingsStore.getSetting(SETTING_BACKLIGHT) == 0);
        // Commands are rebuilt so their labels use the newly chosen language.
        if (lastLocale != SettingsStore.getSetting(SETTING_LANGUAGE)) {
            backCommand = new Command(ResourceLoader.getString(TEXTS_BACK), Command.BACK, 1);
            okCommand = new Command(ResourceLoader.getString(TEXTS_OK), Command.OK, 1);

            lastLocale = SettingsStore.getSetting(SETTING_LANGUAGE);
        }
        // Saves only when the transmission or unit setting differs from the current fields.
        if (autoTransmission != (SettingsStore.getSetting(SETTING_TRANSMISSION) == 0)
        || useKmh != (SettingsStore.getSetting(SETTING_SPEED_UNIT) == 0)) {
            autoTransmission = (SettingsStore.getSetting(SETTING_TRANSMISSION) == 0);
            useKmh = (SettingsStore.getSetting(SETTING_SPEED_UNIT) == 0);
            // Recomputes GameConfig.formattedText from the time format with GameConfig.formatArgs.
            GameConfig.formattedText = ResourceLoader.getFormattedString(TEXTS_TIME, GameConfig.formatArgs);
            saveSettings();
        }
    }

    /**
     * Opens the mode screen: game mode 2 picks time attack, 3 picks GP, any other value goes to
     * the red error screen.
     */
    public void onShow() {
        state = 8;
        loadStep = 0;
        stopSound();
        if (SettingsStore.getSetting(SETTING_GAME_MODE) == 2)
        {
            raceMode = RACE_TIME_ATTACK;
        }
        else if (SettingsStore.getSetting(SETTING_GAME_MODE) == 3)
        {
            raceMode = RACE_GP;
        } else
        {
            state = 666;
        }
        view.setSoftKey(backCommand, null);
        view.setSoftKey(okCommand, null);
    }

    /**
     * Applies the change queued in nextScreen: for 1 or 2 it removes both soft keys, restarts menu
     * music and sets the menu model to state 2.
     */
    public void applyPending() {
        switch (nextScreen) {
            case 1:
            case 2:
                view.clearSoftKey(backCommand);
                view.clearSoftKey(okCommand);
                this.onPlayEnd();
                this.resetAll();
                this.loadMenuImages();
                playSound(BGM_MENU, -1, "audio/midi");
                menuModel.setState(2);
                break;
        }
        // Reset so the same change is not applied twice.
        nextScreen = 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////////


    // Reads pairs of mesh ids; the first id of a pair uses the mesh of the second one
    public void loadMeshIds(int resourceId) {
        // File layout: a 4-byte big-endian count, then count pairs of 4-byte ids, each pair being
        // mesh id then shared id.
        try {
            byte[] data = ResourceLoader.readBytes(resourceId, "r");
            int offset = 0;
            meshIdMap = new Hashtable();
            // offset++ inside the argument list reads the four bytes in order, since Java
            // evaluates arguments left to right.
            int count = Ferrari3D.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
            for (int index = 0; index < count; index++) {
                int meshId = Ferrari3D.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
                int sharedId = Ferrari3D.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
                meshIdMap.put(new Integer(meshId), new Integer(sharedId));
            }
        } catch (Exception e) { }
    }

    /**
     * Reads one 8-byte record per existing segment, so loadSegments must run first; both values
     * are 8.8 fixed point.
     */
    public static void loadSegmentPositions(int resourceId) {
        try {
            byte[] data = ResourceLoader.readBytes(resourceId, "r");
            int offset = 0;
            for (int index = 0; index < segments.length; index++) {
                float rawPosition = Ferrari3D.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
                float rawSpeed = Ferrari3D.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);

                // Dividing by 256 turns fixed point into float, e.g. a raw 128 gives 0.5.
                float position = rawPosition / 256.0F;
                float speed = rawSpeed / 256.0F;

                Edge segment = segments[index];
                segment.targetSpeed = speed;
                float width = segment.rightX - segment.leftX;
                float height = segment.rightY - segment.leftY;
                // The racing line point is placed along the line from the left point to the right
                // point; a position of 0.5 puts it halfway.
                segment.racingLineX = segment.leftX + width * position;
                segment.racingLineY = segment.leftY + height * position;
            }
        }
        catch (Exception e) { }
    }

    /**
     * Builds the segment ring from a 4-byte count and 25-byte records; sections must already be
     * loaded, since each segment takes sections[index / 4].
     */
    public void loadSegments(int resourceId) {
        try {
            byte[] data = ResourceLoader.readBytes(resourceId, "r");
            int offset = 0;
            int count = Ferrari3D.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
            segments = new Edge[count];

            for (int index = 0; index < count; index++) {

                // The first 4 bytes of each record are read only to move past them.
                Ferrari3D.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
                // Coordinates are signed 16-bit 8.8 fixed point values, turned into floats by
                // dividing by 256, e.g. 384 becomes 1.5.
                float x1 = Ferrari3D.toShort(data[offset++], data[offset++]);
                float y1 = Ferrari3D.toShort(data[offset++], data[offset++]);
                float x2 = Ferrari3D.toShort(data[offset++], data[offset++]);
                float y2 = Ferrari3D.toShort(data[offset++], data[offset++]);
                byte type1 = data[offset++];
                float x3 = Ferrari3D.toShort(data[offset++], data[offset++]);
                float y3 = Ferrari3D.toShort(data[offset++], data[offset++]);
                float x4 = Ferrari3D.toShort(data[offset++], data[offset++]);
                float y4 = Ferrari3D.toShort(data[offset++], data[offset++]);
                byte type2 = data[offset++];
                float extra = Ferrari3D.toShort(data[offset++], data[offset++]);
                byte type3 = data[offset++];

                // Four segments share one track section
                MeshAppearance section = sections[index / 4];
                // Segment 9, for example, uses section 2.
                segments[index] = new Edge(section, x1 / 256.0F, y1 / 256.0F,
                    x2 / 256.0F, y2 / 256.0F, type1,
                    x3 / 256.0F, y3 / 256.0F,
                    x4 / 256.0F, y4 / 256.0F, type2,
                    extra / 256.0F, type3);

                // Each segment is linked to the previous one; after the loop segment 0 is linked
                // to the last, closing the ring.
                if (index > 0) {
                    segments[index].setParent(segments[index - 1]);
                }
            }
            segments[0].setParent(segments[count - 1]);
        }
        catch (Exception e) { }
    }

    /**
     * Builds each section from a mesh count and that many 4-byte mesh ids found in trackWorld;
     * needs trackWorld and meshIdMap loaded first.
     */
    public void loadSections(int resourceId) {
        try {
            byte[] data = ResourceLoader.readBytes(resourceId, "r");
            int offset = 0;
            int count = Ferrari3D.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
            sections = new MeshAppearance[count];

            for (int sectionIndex = 0; sectionIndex < count; sectionIndex++) {
                // Per section: a 4-byte mesh count, then that many 4-byte ids.
                int meshCount = Ferrari3D.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);

                Mesh[] meshes = new Mesh[meshCount];
                Transform[] transforms = new Transform[meshCount];

                for (int meshIndex = 0; meshIndex < meshCount; meshIndex++) {
                    int meshId = Ferrari3D.toInt(data[offset++], data[offset++], data[offset++], data[offset++]);
                    transforms[meshIndex] = new Transform();

                    // A mapped id draws the shared mesh's geometry with this id's placement in the
                    // world.
                    Object sharedId = meshIdMap.get(new Integer(meshId));

                    if (sharedId != null) {
                        // Reuse the shared mesh but keep this mesh's placement
                        meshes[meshIndex] = (Mesh)trackWorld.find(((Integer)sharedId).intValue());
                        ((Mesh)trackWorld.find(meshId)).getTransformTo(trackWorld, transforms[meshIndex]);
                    }
                    else {
                        // Unmapped ids use their own mesh and its transform to the world root.
                        meshes[meshIndex] = (Mesh)trackWorld.find(meshId);
                        meshes[meshIndex].getTransformTo(trackWorld, transforms[meshIndex]);
                    }
                }
                sections[sectionIndex] = new MeshAppearance(meshes, transforms);
            }
        } catch (Throwable e) { }
    }

    /**
     * Called per frame with the elapsed time; racing states run fixed steps, result states advance
     * the clock, loading states run one load step. Any throwable moves to the error screen.
     */
    public void tick(int elapsed, int time) {
        try {
            switch (state) {
                case 3:
                case 4:
                // Racing, finished and paused states share this loop; in pause raceTime does not
                // move, so once caught up no further steps run.
                case MENU_PAUSE: {
                    long startMillis = System.currentTimeMillis();
                    // E.g. with raceTime 120 ahead of accumulatedTime 0, steps run at 0, 50 and
                    // 100, leaving accumulatedTime at 150.
                    while (accumulatedTime <= raceTime) {
                        // user input happens here
                        if (state == 3 && raceTime > 0)
                            this.updateSteering(FRAME_DELAY);
                        else
                            cars[0].updateAiControls();
                        // Before the start time nothing is driven forward; once raceTime is
                        // positive the player and opponents are updated, while keyboard input is
                        // read only in state 3.
                        if (raceTime > 0) updateOpponents();
                        this.updatePhysics();
                        this.updateCamera();
                        accumulatedTime += FRAME_DELAY;
                    }
                    // Horizon offset is derived from the camera angle left by the last step.
                    this.wrapScroll();
                    // Ranks are recomputed only in state 3 when a segment was crossed during these
                    // steps.
                    if (state == 3 && segmentCrossed) {
                        updateRankings();
                    }
                    segmentCrossed = false;
                    // The clock advances after the steps, so physics trails raceTime by less than
                    // one step.
                    if (state != MENU_PAUSE)
                        raceTime += elapsed;
                    // Four seconds after the finish, results begin; the car model and result
                    // background load now.
                    if (state == 4 && raceTime > finishTime + 4000) {
                        onPlayEnd();
                        this.loadCarModel();
                        view.clearSoftKey(backCommand);
                        if (raceMode == RACE_GP) {
                            // Place 1 in GP (rankIndex and handicap both 0) shows the winner
                            // screen with its jingle first.
                            if (rankIndex + handicap == 0) {
                                state = 6;
                                playSound(BGM_AREA_CLEAR, 1, "audio/midi");
                            } else {
                                state = MENU_RESULTS;
                                playSound(BGM_COMPLETE, -1, "audio/midi");
                            }
                        } else {
                            playSound(BGM_COMPLETE, -1, "audio/midi");
                            state = 7;
                        }
                    }
                    // Time spent in this update is added to the running total.
                    updateMillis += (int) (System.currentTimeMillis() - startMillis);
                    break;
                }
                case MENU_RESULTS:
                    raceTime += elapsed;
                    break;
                case 6:
                    raceTime += elapsed;
                    // The winner screen lasts until four more seconds have passed, then switches
                    // to the GP results.
                    if (raceTime > finishTime + 4000 + 4000) {
                        state = MENU_RESULTS;
                        playSound(BGM_COMPLETE, -1, "audio/midi");
                    }
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    // Each call advances the loading chain by one state, letting paint draw the
                    // progress bar between steps.
                    this.loadStep();
                    break;
            }
        } catch (Throwable e) {
            // Appended so several failures stay visible on the red screen.
            errorText = errorText + e.toString();
            state = 666;
        }
    }

    // Loads the race one step per call
    private void loadStep() {
        // Each step catches its own exceptions, stores a message naming the step and goes to state
        // 666; guarded loads are kept for later races.
        switch (state) {
            case 11:
                // Text wrapped to 152 pixels, the width between the 12-pixel margins.
                messageLines = MenuRenderer.wrapText(ResourceLoader.getString(TEXTS_CUSTOMER_CAMPAIGN), 152, smallFont);
                view.clearSoftKey(backCommand);
                view.clearSoftKey(okCommand);
                state = 12;
                break;
            case 12:
                try {
                    if (this.hudPanel == null) {
                        this.hudPanel = ResourceLoader.loadImage(19, "r");
                        this.rightPanel = ResourceLoader.loadImage(20, "r");
                        this.unitImage = ResourceLoader.loadImage(21, "r");
                        this.timeDigits = ResourceLoader.loadImage(22, "r");
                        this.speedDigits = ResourceLoader.loadImage(23, "r");
                        this.digitSheet = ResourceLoader.loadImage(24, "r");
                        this.finishImage = ResourceLoader.loadImage(25, "r");
                    }
                    // Camera has a 60 degree vertical field, square aspect, near plane 1 and far
                    // plane 7500.
                    graphics3D = Graphics3D.getInstance();
                    camera = new Camera();
                    camera.setPerspective(60.0F, 1.0F, 1.0F, 7500.0F);
                    cameraTransform = new Transform();
                    carTransform = new Transform();
                    state = 13;
                } catch (Exception e) {
                    errorText = e.toString() + "\nin loading 1";
                    state = 666;
                }
                break;
            case 13:
                try {
                    if (this.horizonImage == null) {
                        this.horizonImage = ResourceLoader.loadImage(26, "r");
                        this.countdownImage = ResourceLoader.loadImage(28, "r");
                        this.mapImage = ResourceLoader.loadImage(29, "r");
                        this.carMarker = ResourceLoader.loadImage(30, "r");
                        this.signImage = ResourceLoader.loadImage(31, "r");
                    }
                    if (background == null) {
                        background = new Background();
                        // Color clearing is off so the 2D sky, horizon and grass drawn before
                        // binding stay visible; only depth is cleared.
                        background.setColorClearEnable(false);
                        background.setDepthClearEnable(true);
                    }
                    state = 14;
                } catch (Exception e) {
                    errorText = e.toString() + "\nin loading 2";
                    state = 666;
                }
                break;
            case 14:
                try {
                    if (this.trackWorld == null) {
                        // The loop keeps the last World found among the loaded objects.
                        Object3D[] loadedObjects = Loader.load("/32");
                        for (int index = 0; index < loadedObjects.length; index++) {
                            if (loadedObjects[index] instanceof World) {
                                trackWorld = (World)loadedObjects[index];
                            }
                        }
                    }
                    state = 15;
                } catch (Exception e) {
                    errorText = e.toString() + "\nin loading 3";
                    state = 666;
                }
                break;
            case 15:
                try {
                    if (raceMode == RACE_GP) {
                        // GP uses four cars with a ranking array; time attack has the player only.
                        cars = new Car[4];
                        rankedCars = new Car[4];
                    } else {
                        cars = new Car[1];
                    }
                    for (int index = cars.length - 1; index >= 0; index--) {
                        cars[index] = new Car();
                        cars[index].resetState();
                    }
                    if (raceMode == RACE_GP) {
                        for (int index = 0; index < cars.length; index++) {
                            // rankedCars starts in reverse order, last car first, so the player
                            // begins last.
                            rankedCars[index] = cars[cars.length - index - 1];
                        }
                    }
                    // Order matters: mesh pairs before sections, since loadSections reads
                    // meshIdMap.
                    this.loadMeshIds(34);
                    this.loadSections(35);
                } catch (Exception e) {
                    errorText = e.toString() + "\nin loading 4";
                    state = 666;
                    break;
                }
                state = 16;
                break;
            case 16:
                try {
                    // Segments need the sections; positions need the segments.
                    this.loadSegments(36);
                    loadSegmentPositions(37);
                } catch (Exception e) {
                    errorText = e.toString() + "\nin loading 5";
                    state = 666;
                    break;
                }
                state = 17;
                break;
            case 17:
                try {
                    if (this.raceWorld == null) {
                        Object3D[] loadedObjects = Loader.load("/38");
                        for (int index = 0; index < loadedObjects.length; index++) {
                            if (loadedObjects[index] instanceof World) {
                                raceWorld = (World)loadedObjects[index];
                            }
                        }
                    }
                    // Meshes in the race world found by fixed user ids; the player gets body,
                    // wheels and shadow, opponents only a body.
                    Mesh playerBody = (Mesh)raceWorld.find(13);
                    Mesh opponentBody1 = (Mesh)raceWorld.find(47);
                    Mesh opponentBody2 = (Mesh)raceWorld.find(58);
                    Mesh opponentBody3 = (Mesh)raceWorld.find(69);
                    Mesh frontWheels = (Mesh)raceWorld.find(19);
                    Mesh rearWheels = (Mesh)raceWorld.find(25);
                    Mesh shadow = (Mesh)raceWorld.find(36);

                    Car.prepareMeshes(playerBody);
                    Car.prepareMeshes(frontWheels);
                    Car.prepareMeshes(rearWheels);
                    Car.prepareMeshes(opponentBody1);
                    Car.prepareMeshes(opponentBody2);
                    Car.prepareMeshes(opponentBody3);
                    Car.prepareMeshes(shadow);
                    // The shadow ignores the depth buffer so road geometry does not cut it off,
                    // and it does not change the alpha channel.
                    CompositingMode mode = new CompositingMode();
                    mode.setDepthTestEnable(false);
                    mode.setDepthWriteEnable(false);
                    mode.setAlphaWriteEnable(false);
                    // With depth testing and writing off, the shadow is blended over the road
                    // regardless of depth.
                    mode.setBlending(CompositingMode.ALPHA);
                    // The mode is set on every submesh of the shadow.
                    for (int index = shadow.getSubmeshCount() - 1; index >= 0; index--) {
                        shadow.getAppearance(index).setCompositingMode(mode);
                    }

                    cars[0].setBodyMesh(playerBody);
                    cars[0].setFrontWheelMesh(frontWheels);
                    cars[0].setRearWheelMesh(rearWheels);
                    cars[0].setShadowMesh(shadow);
                    cars[0].segmentIndex = 0;
                    cars[0].segmentCount = 0;
                    cars[0].resetToSegment();
                    if (raceMode == RACE_GP) {
                        cars[1].setBodyMesh(opponentBody1);
                        cars[2].setBodyMesh(opponentBody2);
                        cars[3].setBodyMesh(opponentBody3);
                        // Opponent speed scale while the race starts; updateRankings changes it
                        // later.
                        Car.setSpeedScale(0.59F);
                        for (int index = 1; index < 4; index++) {
                            // With four or more segments, opponents start on segments 1, 5 and 9
                            // (mod length, plus one), ahead of the player on segment 0.
                            cars[index].segmentIndex = (index - 1) * 4 % segments.length + 1;
                            cars[index].segmentCount = cars[index].segmentIndex;
                            cars[index].resetToSegment();
                        }
                    }

                    state = 18;
                } catch (Exception e) {
                    errorText = e.toString() + "\nin loading 6";
                    state = 666;
                }
                break;
            case 18: // Reset the race values, input and ranks
                // Both clocks start 3000 ms before the start, which drawHud shows as the
                // countdown.
                raceTime = -3000;
                frameCount = 0;
                accumulatedTime = -3000;
                steering = 0.0F;
                clearInputs();
                brakeTimer = 0;
                // The player starts at index 3 with handicap 14, displayed as place 18.
                rankIndex = cars.length - 1;
                handicap = 14;
                segmentCrossed = false;
                resumeSelected = true;
                lapTimeUntil = raceTime;
                signUntil = raceTime;
                sign = 1;
                cameraAngle = 0.0F;

                // One pass places the cars, camera and horizon before the race screen is first
                // drawn; updateRankings changes nothing here because state is still 18.
                updateOpponents();
                this.updatePhysics();
                this.updateCamera();
                this.wrapScroll();

                updateRankings();
                resetTiming();
                state = 19;
                break;
        }
    }

    /**
     * Draws the screen for the current state; while racing it layers 2D background, 3D scene and
     * 2D HUD in that order.
     */
    public void paint(Graphics g, boolean full) {
        switch (state) {
            case 3:
            case 4:
            case MENU_PAUSE: {
                long startMillis = System.currentTimeMillis();
                try {
                    frameCount++;
                    // The 3D view fills the area between the 16-pixel black bars at top and
                    // bottom.
                    g.setClip(0, 16, 176, 176);
                    g.setColor(0x8CBDFF);
                    g.fillRect(0, 16, 176, 30);
                    // Anchor 36 is BOTTOM|LEFT at the horizon line y 109; two copies 352 pixels
                    // apart cover the width for any offset in 0 to 352.
                    g.drawImage(this.horizonImage, this.scrollOffset, 109, 36);
                    g.drawImage(this.horizonImage, this.scrollOffset - 352, 109, 36);
                    g.setColor(0x396B25);
                    // Grass fills from the horizon to y 192, the top of the bottom bar.
                    g.fillRect(0, 109, 176, 83);

                    // Binding with depth buffering on; releaseTarget in finally frees the target
                    // even when rendering throws.
                    this.graphics3D.bindTarget(g, true, 0);
                    // Only depth is cleared, given how background was set up in loading state 13.
                    this.graphics3D.clear(this.background);
                    this.graphics3D.resetLights();
                    this.renderTrack(this.graphics3D, g);
                    this.renderCars(this.graphics3D);
                } catch (Exception e) {
                } finally {
                    this.graphics3D.releaseTarget();
                }
                // Clip is widened again for the bars and HUD drawn over the 3D view.
                g.setClip(0, 0, 176, 208);
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 16);
                g.fillRect(0, 192, 176, 16);
                this.drawHud(g);
                if (state == MENU_PAUSE) {
                    g.setFont(smallFont);
                    if (resumeSelected) {
                        g.setColor(0xffff00);
                        g.fillRect(1, 79, 174, 15);
                        g.setColor(0x000000);
                        g.drawString(ResourceLoader.getString(TEXTS_RESUME), 88, 79, 17);
                        g.setColor(0xffffff);
                        g.drawString(ResourceLoader.getString(TEXTS_QUIT), 88, 94, 17);
                    } else {
                        g.setColor(0xffffff);
                        g.drawString(ResourceLoader.getString(TEXTS_RESUME), 88, 79, 17);
                        g.setColor(0xffff00);
                        g.fillRect(1, 94, 174, 15);
                        g.setColor(0x000000);
                        g.drawString(ResourceLoader.getString(TEXTS_QUIT), 88, 94, 17);
                    }
                }
                renderMillis += (int) (System.currentTimeMillis() - startMillis);
                break;
            }

            case MENU_RESULTS:
                g.setClip(0, 0, 176, 208);
                g.drawImage(resultBackground, 0, 0, 20);
                // The car spins in an 88 by 88 area at the top right only when the player placed
                // first.
                if (rankIndex + handicap == 0) {
                    try {
                        g.setClip(88, 18, 88, 88);
                        this.carTransform.setIdentity();
                        this.graphics3D.bindTarget(g, true, 0);
                        this.graphics3D.clear(this.background);
                        this.graphics3D.resetLights();
                        this.graphics3D.addLight(keyLight, this.carTransform);
                        this.graphics3D.addLight(fillLight, this.carTransform);
                        this.cameraTransform.setIdentity();
                        // Camera 5700 units along +Z, looking along -Z at the car at the origin.
                        this.cameraTransform.postTranslate(0.0F, 0.0F, 5700.0F);
                        this.camera.setPerspective(60.0F, 1.0F, 10.0F, 10000.0F);
                        this.graphics3D.setCamera(this.camera, this.cameraTransform);

                        this.carTransform.setIdentity();
                        // Integer math gives one turn every 4096 ms, e.g. raceTime 1024 gives 90
                        // degrees.
                        this.carTransform.postRotate(raceTime * 360 / 4096, 0.0F, 1.0F, 0.0F);
                        this.graphics3D.render(this.carMesh, this.carTransform);
                    }
                    catch (Exception e) {
                    }
                    finally {
                        this.graphics3D.releaseTarget();
                    }
                }
                g.setClip(0, 0, 176, 208);
                g.setFont(largeFont);
                g.setColor(0xffffff);
                g.drawString(ResourceLoader.getString(TEXTS_ELIMINATED), 12, 34, 20);
                if (rankIndex + handicap == 0)
                    g.drawString(ResourceLoader.getString(53), 12, 49, 20);
                g.setFont(smallFont);
                g.drawString(ResourceLoader.getString(36), 12, 94, 20);
                // Place text index is 13 plus the displayed place, e.g. first place uses string
                // 14; anchor 24 is TOP|RIGHT.
                g.drawString(ResourceLoader.getString(13 + rankIndex + handicap + 1), 164, 94, 24);
                this.drawResults(g);
                break;
            case 6:
                g.setClip(0, 0, 176, 208);
                g.drawImage(resultBackground, 0, 0, 20);
                try {
                    this.carTransform.setIdentity();
                    this.graphics3D.bindTarget(g, true, 0);
                    this.graphics3D.clear(this.background);
                    this.graphics3D.resetLights();
                    this.graphics3D.addLight(keyLight, this.carTransform);
                    this.graphics3D.addLight(fillLight, this.carTransform);
                    this.cameraTransform.setIdentity();
                    this.cameraTransform.postTranslate(0.0F, 0.0F, 5700.0F);
                    this.camera.setPerspective(60.0F, 1.0F, 10.0F, 10000.0F);
                    this.graphics3D.setCamera(this.camera, this.cameraTransform);

                    this.carTransform.setIdentity();
                    this.carTransform.postRotate(raceTime * 360 / 4096, 0.0F, 1.0F, 0.0F);
                    this.graphics3D.render(this.carMesh, this.carTransform);
                }
                catch (Exception e) {
                }
                finally {
                    this.graphics3D.releaseTarget();
                }
                break;
            case 7:
                g.setClip(0, 0, 176, 208);
                g.drawImage(resultBackground, 0, 0, 20);
                g.setFont(largeFont);
                g.setColor(0xffffff);
                g.drawString(ResourceLoader.getString(TEXTS_GET_READY), 12, 34, 20);
                this.drawResults(g);
                break;
            case 8:
                g.setClip(0, 0, 176, 208);
                g.drawImage(menuBackground, 0, 0, 20);

                g.setFont(largeFont);
                g.setColor(0xffffff);
                g.drawString(ResourceLoader.getString(57), 88, 34, 17);
                g.drawImage(leftArrow, 16, 56, 20);
                g.drawImage(rightArrow, 160, 56, 24);

                g.setColor(0xffff00); // Highlight of the selected option
                // Highlights the left arrow with string 55 or the right arrow with string 56,
                // depending on menuSelection.
                if (menuSelection) {
                    g.drawRect(16, 56, leftArrow.getWidth(), leftArrow.getHeight());
                    g.drawString(ResourceLoader.getString(55), 88, 169, 17);
                    break;
                }
                // The right box is placed to end at x 160, where the right arrow is anchored by
                // its right edge.
                g.drawRect(160 - leftArrow.getWidth(), 56, leftArrow.getWidth(), leftArrow.getHeight());
                g.drawString(ResourceLoader.getString(56), 88, 169, 17);
                break;

            //// LOAD ////
            // Each earlier step adds one to the remaining part of the progress bar
            case 11:
                // Cases fall through, so state 11 adds 7 and state 18 adds none.
                loadStep++;
            case 12:
                loadStep++;
            case 13:
                loadStep++;
            case 14:
                loadStep++;
            case 15:
                loadStep++;
            case 16:
                loadStep++;
            case 17:
                loadStep++;
            case 18:
                g.setClip(0, 0, 176, 208);
                g.drawImage(menuBackground, 0, 0, 20);
                g.setFont(smallFont);
                g.setColor(0xffffff);
                for (int line = 0; line < messageLines.length; line++)
                {
                    g.drawString(messageLines[line], 12, 34 + 15 * line, 20);
                }

                g.drawString(ResourceLoader.getString(12), 88, 139, 17);

                g.setColor(0xF01E1E);
                // Filled width is (8 - loadStep) * 16, e.g. state 11 draws 16 pixels and state 18
                // draws 128.
                g.fillRect(22, 176, (8 - loadStep) * 16, 16);
                loadStep = 0;

                // Loading rectangle
                g.setColor(0x000000);
                // Frame drawn after the fill so it stays on top.
                g.drawRect(22, 176, 132, 16);
                break;

            case 19: {
                g.setClip(0, 0, 176, 208);
                g.drawImage(menuBackground, 0, 0, 20);
                g.setFont(smallFont);
                g.setColor(0xffffff);
                for (int line = 0; line < messageLines.length; line++)
                {
                    g.drawString(messageLines[line], 12, 34 + 15 * line, 20);
                }
                // Prompt shown while waiting for the key press that starts the race.
                String[] lines = MenuRenderer.wrapText(ResourceLoader.getString(48), 152, smallFont);
                for (int line = 0; line < lines.length; line++)
                {
                    g.drawString(lines[line], 88, 139 + 15 * line, 17);
                }
                break;
            }
            // Error screen: red fill with errorText at the top left.
            case 666:
                g.setClip(0, 0, 176, 208);
                g.setColor(0xff0000);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xffffff);
                g.drawString(errorText, 0, 0, 20);
                break;
        }
    }


    // Updates the throttle and steering of the player's car
    private void updateSteering(int milliSec) {
        // Reverse speed is treated as zero when scaling steering.
        float speed = cars[0].speed;
        if (speed < 0.0F) speed = 0.0F;
        // Steering gets less sensitive with speed
        float maxSteer = 2.0F / (2.0F + speed);
        // Each step moves steering by 7.7 percent of its limit; the limit is 2 / (2 + speed), e.g.
        // 1 at rest and 0.5 at speed 2.
        float steerStep = maxSteer * 0.077F;
        Car playerCar = cars[0];

        // With no brake key held, a running brakeTimer still brakes, otherwise full throttle, or
        // 85 percent while turning.
        if (!downHeld && !downLeftHeld && !downRightHeld) {
            if (brakeTimer > 0) {
                playerCar.setThrottle(-0.075F);
                brakeTimer -= milliSec;
            } else if (!leftHeld && !rightHeld) {
                playerCar.setThrottle(0.075F);
            } else {
                playerCar.setThrottle(0.063750006F);
            }
        } else {
            playerCar.setThrottle(-0.075F);
            brakeTimer -= milliSec;
        }

        // Turning right
        if ((rightHeld || downRightHeld) && !leftHeld && !downLeftHeld) {
            // Turning right from a left turn first snaps steering to zero, then builds toward
            // -maxSteer in later steps.
            if (this.steering > 0.0F) {
                this.steering = 0.0F;
            } else {
                this.steering -= steerStep;
                if (this.steering < -maxSteer) {
                    this.steering = -maxSteer;
                }
            }
        } else // Turning left
            if ((leftHeld || downLeftHeld) && !rightHeld && !downRightHeld) {
                if (this.steering < 0.0F) {
                    this.steering = 0.0F;
                } else {
                    this.steering += steerStep;
                    if (this.steering > maxSteer) {
                        this.steering = maxSteer;
                    }
                }
            } else { // No turn
                // With neither or both directions held, steering returns to zero at once.
                this.steering = 0.0F;
                if (this.steering < 0.0F) {
                    this.steering += steerStep;
                    if (this.steering > 0.0F) {
                        this.steering = 0.0F;
                    }
                }
                if (this.steering > 0.0F) {
                    this.steering -= steerStep;
                    if (this.steering < 0.0F) {
                        this.steering = 0.0F;
                    }
                }
            }

        // Brake when the car is too fast for the next segment
        if (autoTransmission && playerCar.speed > 1.15F * segmentAt(playerCar.segmentIndex + 1).targetSpeed) {
            // Brakes whenever speed is above 1.15 times the next segment's targetSpeed, e.g.
            // target 2 brakes above 2.3.
            playerCar.setThrottle(-0.075F);
        }
        // Keeps the value passed to setSteer within [-1, 1].
        if (this.steering < -1.0F)
            this.steering = -1.0F;
        if (this.steering > 1.0F)
            this.steering = 1.0F;
        playerCar.setSteer(this.steering);
    }


    // Moves the camera depending on speed and car rotation
    private void updateCamera() {
        // Sweeps during the countdown, then follows the car's heading relative to the track; also
        // sets the player's wrongWay flag.
        Car car = cars[0];
        if (raceTime < 0) {
            // Goes from 0.5 turn at -3000 ms to 0 at the start, e.g. 0.25 at -1500.
            cameraAngle = raceTime / -6000.0F;
        } else {
            // Headings are in turns; the next segment's heading is the reference.
            float segmentHeading = segmentAt(car.segmentIndex + 1).heading;
            float carHeading = car.yaw;
            // Brings both headings to the same side of the wrap, e.g. segment 0.05 and car 0.95
            // become 0.05 and -0.05.
            if (segmentHeading + 0.51F < carHeading)
                carHeading -= 1.0F;
            if (carHeading + 0.51F < segmentHeading)
                segmentHeading -= 1.0F;
            float offset = carHeading - segmentHeading;
            // An offset over a quarter turn means the car faces backward; it is mirrored, e.g. 0.3
            // becomes 0.2, so the camera looks along the track.
            if (offset < -0.25F) {
                offset = -0.5F - offset;
                car.wrongWay = true;
            } else if (offset > 0.25F) {
                offset = 0.5F - offset;
                car.wrongWay = true;
            } else {
                car.wrongWay = false;
            }
            // Camera and target are unwrapped the same way before easing.
            float target = segmentHeading + offset;
            if (target + 0.51F < cameraAngle)
                cameraAngle -= 1.0F;
            if (cameraAngle + 0.51F < target)
                target -= 1.0F;
            // Moves 20 percent of the remaining gap per 50 ms step, then wraps into [0, 1).
            cameraAngle += 0.2F * (target - cameraAngle);
            while (cameraAngle >= 1.0F)
                cameraAngle -= 1.0F;
            while (cameraAngle < 0.0F)
                cameraAngle += 1.0F;
        }
        float speed = car.speed;
        if (speed < 0.0F) speed = 0.0F;
        cameraTransform.setIdentity();
        // Car X and Z map to world X and Y and the car height to world Z, each times WORLD_SCALE.
        cameraTransform.postTranslate(car.posX * WORLD_SCALE, car.posZ * WORLD_SCALE, car.height * WORLD_SCALE);
        if (cameraAngle > 0.0001F)
            cameraTransform.postRotate(cameraAngle * 360.0F, 0.0F, 0.0F, 1.0F);
        // Tips the camera 90 degrees about X so it looks across the ground plane instead of down.
        cameraTransform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
        // Pulls the camera up and back as speed rises, e.g. 95 up and 250 back at rest, 108.3 and
        // 285 at speed 2.
        cameraTransform.postTranslate(0.0F, 95.0F + 6.65F * speed, 250.0F + 17.5F * speed);
        this.graphics3D.setCamera(this.camera, this.cameraTransform);
    }


    // Moves the X offset of the scrolling horizon
    private void wrapScroll() {
        // 1056 is three image widths, so a full turn scrolls the horizon three times; e.g. 0.5
        // gives 528, wrapped to 176.
        this.scrollOffset = (int)(1056.0F * cameraAngle);
        while (this.scrollOffset < 0)
            this.scrollOffset += 352;
        while (this.scrollOffset > 352)
            this.scrollOffset -= 352;
    }

    // Updates the player and the opponents; only opponents near the player get the full update
    public static void updateOpponents() {
        // The player is updated first, then opponents from last to first.
        Car playerCar = cars[0];
        playerCar.update();

        for (int index = cars.length - 1; index >= 1; index--)
        {
            Car car = cars[index];
            // When the player is more than two segments past a car, its index is shifted back one
            // lap so cars just past the start line count as close.
            int playerSegment = playerCar.segmentIndex;
            if (playerCar.segmentIndex > car.segmentIndex + 2)
                playerSegment -= segments.length;
            // Cars within one segment of the player get AI controls and the full update; the rest
            // use updateAiDriver.
            if (car.segmentIndex >= playerSegment - 1 && car.segmentIndex <= playerSegment + 1) {
                car.updateAiControls();
                car.update();
            } else {
                car.updateAiDriver();
            }
        }
    }

    // Compute car and opponents physics
    public void updatePhysics() {
        // Move all cars
        for (int index = cars.length - 1; index >= 0; index--)
        {
            // All cars move to their segments before the surface and collision checks read
            // segmentIndex.
            cars[index].updateSegment();
        }
        // Surface under the player
        keepOnTrack();
        // Update all cars collision with walls
        applyWallBounce();
        // Update all cars collisions with each other
        resolveCarCollisions();
        // Update car matrices
        for (int index = cars.length - 1; index >= 0; index--)
        {
            // Transforms are rebuilt last so rendering uses positions after the collision
            // corrections.
            cars[index].updateTransform();
        }
    }

    /**
     * Sets the player's surface: inside both edge lines by more than 0.06 gives surface 1,
     * otherwise the surface of the edge it crossed, checking the left edge first.
     */
    private void keepOnTrack() {
        Car car = cars[0];
        Edge segment = segments[car.segmentIndex];
        // Check the first edge of the segment
        if (0.0F > (car.posX - segment.leftX) * segment.leftNormalX + (car.posZ - segment.leftY) * segment.leftNormalY - 0.06F) {
            car.setSurface(segment.leftSurface);
        } else
            // Check the second edge of the segment
            if (0.0F > (car.posX - segment.rightX) * segment.rightNormalX + (car.posZ - segment.rightY) * segment.rightNormalY - 0.06F) {
                car.setSurface(segment.rightSurface);
            } else { // Between both edges
                // Reached only when the car is inside both edges.
                car.setSurface(1);
            }
    }

    /**
     * Stops cars going into the walls: for cars from one segment behind the player to two ahead,
     * it tests the front point, then the side point, and changes velocity and spin.
     */
    private void applyWallBounce() {
        Car playerCar = cars[0];
        for (int index = cars.length - 1; index >= 0; index--)
        {
            Car car = cars[index];
            // With the player more than ten segments ahead, the player index is moved back a lap
            // so indices compare across the start line.
            int playerSegment = playerCar.segmentIndex;
            if (playerCar.segmentIndex > car.segmentIndex + 10)
                playerSegment -= segments.length;
            if (car.segmentIndex < playerSegment - 1 || car.segmentIndex > playerSegment + 2)
                continue;
            // Check the front contact point first, then the second one
            float contactX;
            float contactZ;
            // collideWithSegment also pushes the car out and sets normalX and normalY, which the
            // lines below read.
            if (collideWithSegment(car.posX + car.frontX, car.posZ + car.frontZ, car)) {
                contactX = car.frontX;
                contactZ = car.frontZ;
            } else {
                if (!collideWithSegment(car.posX + car.sideX, car.posZ + car.sideZ, car))
                    continue;
                contactX = car.sideX;
                contactZ = car.sideZ;
            }
            // push is the speed into the wall along its normal; a car already moving away gets no
            // bounce.
            float push = -(car.velX * normalX + car.velZ * normalY);
            if (push < 0.0F)
                continue;
            // Calculate the bounce
            float impulse = push * 0.75F + 0.01F;
            // This removes 75 percent of the inward speed plus 0.01, e.g. inward 0.4 leaves 0.09.
            car.velX += normalX * impulse;
            car.velZ += normalY * impulse;
            // Spin comes from the cross product of the contact arm and the wall normal.
            float spinVelocity = contactX * normalY - contactZ * normalX;
            car.yawRate += spinVelocity * (impulse / 2.0F * SPIN_FACTOR);
        }
    }

    // Resolve all car to car collisions
    private void resolveCarCollisions() {
        // Checks each pair of cars near the player once (second index above the first), pushes
        // them apart and exchanges impulse along the contact line.
        Car playerCar = cars[0];
        int playerSegment = playerCar.segmentIndex;
        for (int first = cars.length - 1; first >= 0; first--)
        {
            Car carA = cars[first];
            int segmentA = carA.segmentIndex;
            // Indices are unwrapped by a lap in either direction against the player's index.
            if (playerCar.segmentIndex > segmentA + 10)
                segmentA += segments.length;
            if (playerCar.segmentIndex + 10 < segmentA)
                segmentA -= segments.length;
            if (segmentA < playerSegment - 1 || segmentA > playerSegment + 2)
                continue;

            for (int second = cars.length - 1; second > first; second--)
            {
                Car carB = cars[second];
                int segmentB = carB.segmentIndex;
                if (playerCar.segmentIndex > segmentB + 10)
                    segmentB += segments.length;
                if (playerCar.segmentIndex + 10 < segmentB)
                    segmentB -= segments.length;
                if (segmentB < playerSegment - 1 || segmentB > playerSegment + 2)
                    continue;
                float dx = carA.posX - carB.posX;
                float dz = carA.posZ - carB.posZ;
                // Quick skip for cars more than 1.6 apart on either axis.
                if (dx > 1.6F || dx < -1.6F || dz > 1.6F || dz < -1.6F)
                    continue;
                // Find the closest pair of contact points
                int hitFront = 0, hitSide = 0;
                float armAX = 0.0F, armAZ = 0.0F, armBX = 0.0F, armBZ = 0.0F;
                // Contact points hit when closer than 0.19, twice the 0.095 radius; 0.0361 is its
                // square, so square roots are not needed.
                float minDistance = 0.0361F;
                // The closest of four pairs (front-front, side-front, front-side, side-side) wins;
                // the first pair's delta is already in deltaX and deltaZ.
                float deltaX = carB.posX + carB.frontX - (carA.posX + carA.frontX);
                float deltaZ = carB.posZ + carB.frontZ - (carA.posZ + carA.frontZ);
                float distance = deltaX * deltaX + deltaZ * deltaZ;
                if (distance < minDistance) {
                    hitFront = 1;
                    hitSide = 0;
                    minDistance = distance;
                    armAX = carA.frontX;
                    armAZ = carA.frontZ;
                    armBX = carB.frontX;
                    armBZ = carB.frontZ;
                }
                // Each later pair replaces the stored arms and delta only if strictly closer.
                float pairX = carB.posX + carB.frontX - (carA.posX + carA.sideX);
                float pairZ = carB.posZ + carB.frontZ - (carA.posZ + carA.sideZ);
                distance = pairX * pairX + pairZ * pairZ;
                if (distance < minDistance) {
                    hitSide = 1;
                    hitFront = 0;
                    armAX = carA.sideX;
                    armAZ = carA.sideZ;
                    armBX = carB.frontX;
                    armBZ = carB.frontZ;
                    minDistance = distance;
                    deltaX = pairX;
                    deltaZ = pairZ;
                }
                pairX = carB.posX + carB.sideX - (carA.posX + carA.frontX);
                pairZ = carB.posZ + carB.sideZ - (carA.posZ + carA.frontZ);
                distance = pairX * pairX + pairZ * pairZ;
                if (distance < minDistance) {
                    hitFront = 1;
                    hitSide = 0;
                    armAX = carA.frontX;
                    armAZ = carA.frontZ;
                    armBX = carB.sideX;
                    armBZ = carB.sideZ;
                    minDistance = distance;
                    deltaX = pairX;
                    deltaZ = pairZ;
                }
                pairX = carB.posX + carB.sideX - (carA.posX + carA.sideX);
                pairZ = carB.posZ + carB.sideZ - (carA.posZ + carA.sideZ);
                distance = pairX * pairX + pairZ * pairZ;
                if (distance < minDistance) {
                    hitSide = 1;
                    hitFront = 0;
                    armAX = carA.sideX;
                    armAZ = carA.sideZ;
                    armBX = carB.sideX;
                    armBZ = carB.sideZ;
                    minDistance = distance;
                    deltaX = pairX;
                    deltaZ = pairZ;
                }

                // The flags mark that a pair was found; both are never set together.
                if (hitSide != 0 || hitFront != 0) {
                    float length = TrigMath.sqrt(minDistance);
                    float dirX;
                    float dirZ;
                    // Below 0.05 the direction is too poorly defined to normalize, so no impulse
                    // is applied, only the push.
                    if (length < 0.05F) {
                        dirX = 0.0F;
                        dirZ = 0.0F;
                    } else {
                        float inverse = 1.0F / length;
                        dirX = deltaX * inverse;
                        dirZ = deltaZ * inverse;
                    }
                    // Lever arms reach out to the edge of each contact circle, toward the other
                    // car.
                    float leverAX = armAX + dirX * 0.095F;
                    float leverAZ = armAZ + dirZ * 0.095F;
                    float leverBX = armBX + -dirX * 0.095F;
                    float leverBZ = armBZ + -dirZ * 0.095F;
                    // Each car moves 5 percent of the gap away from the other.
                    carA.posX -= deltaX * 0.05F;
                    carA.posZ -= deltaZ * 0.05F;
                    carB.posX += deltaX * 0.05F;
                    carB.posZ += deltaZ * 0.05F;

                    // The impulse comes from the relative velocity along the contact direction,
                    // over a term with the rotational effect of each lever.
                    float relVelX = carB.velX - carA.velX;
                    float relVelZ = carB.velZ - carA.velZ;
                    float spinA = (leverAX * dirZ - leverAZ * dirX) * SPIN_FACTOR;
                    float inertiaA = dirX * (-spinA * leverAZ) + dirZ * (spinA * leverAX);
                    float spinB = (leverBX * dirZ - leverBZ * dirX) * SPIN_FACTOR;
                    // With centred contacts the rotational terms vanish and the cars swap normal
                    // velocity, e.g. A at rest and B closing at 1 leaves A moving away at 1 and B
                    // stopped.
                    float impulse = (relVelX * dirX + relVelZ * dirZ) * 2.0F
                            / (2.0F + inertiaA + (dirX * (-spinB * leverBZ) + dirZ * (spinB * leverBX)));
                    float impulseX = impulse * dirX;
                    float impulseZ = impulse * dirZ;
                    // Equal and opposite changes keep the pair's total momentum.
                    carA.velX += impulseX;
                    carA.velZ += impulseZ;
                    carB.velX -= impulseX;
                    carB.velZ -= impulseZ;
                    // Each car's spin changes by its lever arm crossed with the impulse.
                    carA.yawRate += (leverAX * impulseZ - leverAZ * impulseX) * SPIN_FACTOR;
                    carB.yawRate -= (leverBX * impulseZ - leverBZ * impulseX) * SPIN_FACTOR;
                }
            }
        }
    }


    // Pushes the car out of the segment's walls; stores the wall normal on contact
    public boolean collideWithSegment(float posX, float posZ, Car car) {
        // Tests a point of the car against the left then the right wall of its segment with a
        // 0.095 radius; at most one wall is applied per call.
        Edge segment = segments[car.segmentIndex];
        // Negative depth means the point is within 0.095 of the wall line or past it along the
        // inward normal.
        float depth = (posX - segment.leftWallX) * segment.leftWallNormalX + (posZ - segment.leftWallY) * segment.leftWallNormalY - 0.095F;
        if (depth < 0.0F) {
            // The car centre, not the point, moves out by the depth along the normal.
            car.posX += -depth * segment.leftWallNormalX;
            car.posZ += -depth * segment.leftWallNormalY;
            normalX = segment.leftWallNormalX;
            normalY = segment.leftWallNormalY;
            return true;
        }
        // Reached only when the left wall was not hit.
        depth = (posX - segment.rightWallX) * segment.rightWallNormalX + (posZ - segment.rightWallY) * segment.rightWallNormalY - 0.095F;
        if (depth < 0.0F) {
            car.posX += -depth * segment.rightWallNormalX;
            car.posZ += -depth * segment.rightWallNormalY;
            normalX = segment.rightWallNormalX;
            normalY = segment.rightWallNormalY;
            return true;
        }
        return false;
    }

    /**
     * Joins four bytes big-endian into an int, e.g. 0, 0, 1, 2 gives 258.
     */
    public static int toInt(byte b1, byte b2, byte b3, byte b4) {
        int i0 = b1;
        // Adding 256 turns a negative signed byte into its unsigned value, e.g. -1 becomes 255.
        if (i0 < 0) i0 += 256;
        int i1 = b2;
        if (i1 < 0) i1 += 256;
        int i2 = b3;
        if (i2 < 0) i2 += 256;
        int i3 = b4;
        if (i3 < 0) i3 += 256;
        return i0 << 24 | i1 << 16 | i2 << 8 | i3;
    }


    public static short toShort(byte high, byte low) {
        int i0 = high;
        if (i0 < 0) i0 += 256;
        int i1 = low;
        if (i1 < 0) i1 += 256;
        // The cast keeps the sign, e.g. 0xFF then 0xFE gives -2.
        return (short)(i0 << 8 | i1);
    }


    /**
     * Splits milliseconds into the static fields, e.g. 83456 gives 1 minute, 23 seconds, 45
     * centiseconds.
     */
    public static void splitTime(int time) {
        minutes = time / 60000;
        seconds = (time - minutes * 60 * 1000) / 1000;
        centiseconds = (time - minutes * 60 * 1000 - seconds * 1000) / 10;
    }


    ////////////////////////
    public static Edge segmentAt(int index) {
        // Wraps any index onto the ring, e.g. with 100 segments, 100 gives 0 and -1 gives 99; no
        // segments gives null.
        if (segments.length == 0) return null;
        while (index < 0)
            index += segments.length;
        while (index >= segments.length)
            index -= segments.length;
        return segments[index];
    }

    /**
     * Puts the car with more segments first, so a pass over the pairs sorts in descending order.
     */
    private static void swapRank(int a, int b) {
        if (rankedCars[a].segmentCount < rankedCars[b].segmentCount) {
            Car carTemp = rankedCars[a];
            rankedCars[a] = rankedCars[b];
            rankedCars[b] = carTemp;
        }
    }

    // Updates the rankings and moves the opponents to keep the field together
    private static void updateRankings() {
        // Only GP races in state 3 are ranked.
        if (raceMode == RACE_GP && state == 3) {
            Car playerCar = cars[0];
            // Sort the cars by segment count
            swapRank(0, 2);
            // The five compare-swaps form a sorting network that orders four cars.
            swapRank(1, 3);
            swapRank(0, 1);
            swapRank(2, 3);
            swapRank(1, 2);
            // Starts at last place; the loop finds the player in the top three, if there.
            rankIndex = 3;
            for (int index = 3; index >= 1; index--)
            {
                if (playerCar == rankedCars[index - 1])
                {
                    rankIndex = index - 1;
                }
            }

            // Player is ahead: move the last car in front of the leader
            if (rankIndex <= 1 && handicap > 0) {
                // When the player is first or second with handicap left, a place is added and the
                // last car jumps ahead of the leader.
                handicap--;
                rankIndex++;
                Car lastPlaceCar = rankedCars[3];
                // Four segments past the leader, clamped at zero, with index and lap derived from
                // the count.
                lastPlaceCar.segmentCount = rankedCars[0].segmentCount + 4;
                if (lastPlaceCar.segmentCount < 0) {
                    lastPlaceCar.segmentCount = 0;
                }
                lastPlaceCar.segmentIndex = lastPlaceCar.segmentCount % segments.length;
                lastPlaceCar.lapCount = lastPlaceCar.segmentCount / segments.length;
                lastPlaceCar.resetToSegment();
            }

            // Player is last: move the leader behind the last car
            if (rankIndex >= 3 && handicap < 14) {
                // When the player is last and handicap is below 14, a place is removed and the
                // leader drops back.
                handicap++;
                rankIndex--;
                Car firstPlaceCar = rankedCars[0];
                // Six segments behind the last car, clamped at zero.
                firstPlaceCar.segmentCount = rankedCars[3].segmentCount - 6;
                if (firstPlaceCar.segmentCount < 0) {
                    firstPlaceCar.segmentCount = 0;
                }
                firstPlaceCar.segmentIndex = firstPlaceCar.segmentCount % segments.length;
                firstPlaceCar.lapCount = firstPlaceCar.segmentCount / segments.length;
                firstPlaceCar.resetToSegment();
            }
            // Opponents speed up as the player climbs: displayed place 1 gives 0.75, place 18
            // about 0.599.
            Car.setSpeedScale(0.75F - (rankIndex + handicap) * 0.00888889F);
        }
    }

    // Ends the race for the player
    public static void finishRace() {
        // Ranks once more, freezes finishTime and the player's best lap, and sets opponent speed
        // scale to 0.59.
        updateRankings();
        state = 4;
        finishTime = raceTime;
        bestTime = cars[0].bestLapTime;
        Car.setSpeedScale(0.59F);
    }


    ////////////////////////
    private void resetAll() {
    }


    /**
     * Has no body, so calls from applyPending and tick do nothing here.
     */
    private void onPlayEnd() {
    }

    private void beginRace() {
    }

    // Loads the menu images
    private void loadMenuImages() {
        // Loaded once; helpImage stays set as the guard.
        if (this.helpImage == null) {
            menuBackground = ResourceLoader.loadImage(8, "r");
            helpImage = ResourceLoader.loadImage(11, "r");
            rightArrow = ResourceLoader.loadImage(9, "r");
            leftArrow = ResourceLoader.loadImage(10, "r");
        }
    }

    // Loads the result screen background and the car model shown on it
    private void loadCarModel() {
        // Runs once on the first finish; resultBackground is the guard.
        if (this.resultBackground == null) {
            this.resultBackground = ResourceLoader.loadImage(27, "r");
            try {
                // The first World found among the loaded objects is used.
                Object3D[] loadedObjects = Loader.load("/33");
                for (int index = 0; index < loadedObjects.length; index++)
                {
                    if (loadedObjects[index] instanceof World)
                    {
                        this.menuWorld = (World)loadedObjects[index];
                        break;
                    }
                }
                // keyLight keeps the default light mode; fillLight is set to ambient at one third
                // intensity.
                this.keyLight = new Light();
                this.fillLight = new Light();
                this.fillLight.setMode(128);
                this.fillLight.setIntensity(0.33F);
                System.err.println(this.menuWorld.find(13) + " ");
                this.carMesh = (Mesh)this.menuWorld.find(13);
                // Each submesh of the car gets back-face culling, a shiny white material and
                // modulated texturing.
                for (int index = this.carMesh.getSubmeshCount() - 1; index >= 0; index--)
                {
                    if (this.carMesh.getAppearance(index).getPolygonMode() == null)
                    {
                        PolygonMode mode = new PolygonMode();
                        // A PolygonMode is made only when a submesh has none; otherwise the
                        // existing one is changed.
                        mode.setCulling(PolygonMode.CULL_BACK);
                        this.carMesh.getAppearance(index).setPolygonMode(mode);
                    }
                    else
                    {
                        this.carMesh.getAppearance(index).getPolygonMode().setCulling(PolygonMode.CULL_BACK);
                    }

                    this.carMesh.getAppearance(index).getMaterial().setShininess(128.0F);
                    // 227 is Texture2D.FUNC_MODULATE, so texture colour is multiplied by the lit
                    // colour.
                    this.carMesh.getAppearance(index).getTexture(0).setBlending(227);

                    // 1024, 2048, 4096 and 8192 are the ambient, diffuse, emissive and specular
                    // colours; emissive is black.
                    this.carMesh.getAppearance(index).getMaterial().setColor(1024, 0xFFFFFF);
                    this.carMesh.getAppearance(index).getMaterial().setColor(2048, 0xFFFFFF);
                    this.carMesh.getAppearance(index).getMaterial().setColor(4096, 0x000000);
                    this.carMesh.getAppearance(index).getMaterial().setColor(8192, 0xFFFFFF);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Draws the HUD over the 3D view: place, race and lap times, lap, speed, finish and countdown
     * images, minimap marker and sign.
     */
    private void drawHud(Graphics g) {
        g.drawImage(this.hudPanel, 0, 16, 20);

        // Place is displayed one-based, rankIndex + handicap + 1.
        int rank = rankIndex + handicap + 1;
        if (raceMode == RACE_GP) {
            // A tens digit is drawn only for places 10 and above; digit d uses the 6-pixel cell d
            // + 1.
            if (rank > 9) {
                g.drawRegion(this.digitSheet, (rank / 10 + 1) * 6, 0, 6, 9, 0, 19, 21, 20);
            }
            g.drawRegion(this.digitSheet, (rank % 10 + 1) * 6, 0, 6, 9, 0, 25, 21, 20);
            // Three fixed cells of the same sheet are drawn below the place.
            g.drawRegion(this.digitSheet, 0, 0, 6, 9, 0, 31, 21, 20);
            g.drawRegion(this.digitSheet, 2 * 6, 0, 6, 9, 0, 37, 21, 20);
            g.drawRegion(this.digitSheet, 9 * 6, 0, 6, 9, 0, 43, 21, 20);
        }
        int time = raceTime;
        if (time < 0)
            time = 0;
        // After the finish the clock stops at finishTime; before the start it shows zero.
        if (state == 4)
            time = finishTime;
        this.drawDigits(g, time, 21);
        // The lap time appears only while raceTime is below lapTimeUntil.
        if (lapTimeUntil > raceTime)
            this.drawDigits(g, lapTime, 33);
        g.drawImage(this.rightPanel, 176, 16, 24);
        // Lap shown is clamped to 1 through 3.
        int lap = cars[0].lapCount;
        if (lap < 1)
            lap = 1;
        if (lap > 3)
            lap = 3;
        g.drawRegion(this.digitSheet, (lap % 10 + 1) * 6, 0, 6, 9, 0, 150, 21, 20);
        g.drawRegion(this.digitSheet, 0, 0, 6, 9, 0, 156, 21, 20);
        g.drawRegion(this.digitSheet, 4 * 6, 0, 6, 9, 0, 162, 21, 20);
        float speed = cars[0].speed;
        if (speed < 0.0F)
            speed = 0.0F;
        int displaySpeed;
        // Speed factors 55 and 34 give the two units, e.g. speed 3.2 shows 176 with 55.
        if (useKmh) {
            displaySpeed = (int) (speed * 55.0F);
        } else {
            displaySpeed = (int) (speed * 34.0F);
        }
        // Splits the speed into three 12-pixel digits drawn left to right.
        int hundreds = displaySpeed / 100;
        int tens = (displaySpeed - hundreds * 100) / 10;
        int units = displaySpeed - hundreds * 100 - tens * 10;
        g.drawRegion(this.speedDigits, hundreds * 12, 0, 12, 11, 0, 135, 165, 20);
        g.drawRegion(this.speedDigits, tens * 12, 0, 12, 11, 0, 147, 165, 20);
        g.drawRegion(this.speedDigits, units * 12, 0, 12, 11, 0, 159, 165, 20);
        // Speed unit label
        if (useKmh) {
            // The unit image holds two 27-pixel labels side by side.
            g.drawRegion(this.unitImage, 0, 0, 27, 12, 0, 143, 179, 20);
        } else {
            g.drawRegion(this.unitImage, 27, 0, 27, 12, 0, 143, 179, 20);
        }
        // Anchor 3 centres the image on the 3D view at 88, 104.
        if (state == 4)
            g.drawImage(finishImage, 88, 104, 3);
        // Start countdown
        if (raceTime < 1000) {
            // Countdown picks one of four cells by second: below -2000, to -1000, to 0, then the
            // 82-pixel cell until 1000 ms.
            if (raceTime > 0)
                g.drawRegion(countdownImage, 0, 0, 82, 34, 0, 88, 104, 3);
            else if (raceTime > -1000)
                g.drawRegion(countdownImage, 82, 0, 19, 34, 0, 88, 104, 3);
            else if (raceTime > -2000)
                g.drawRegion(countdownImage, 82 + 19, 0, 35, 34, 0, 88, 104, 3);
            else
                g.drawRegion(countdownImage, 82 + 19 + 35, 0, 34, 34, 0, 88, 104, 3);
        }
        g.drawImage(this.mapImage, 2, 40, 20);
        // Minimap scale with Z flipped so larger Z goes up, e.g. position 0, 0 puts the marker at
        // 14, 67.
        g.drawImage(this.carMarker, 2 + (int)((cars[0].posX + 22.0F) * 0.56F), 40 + (int)((50.0F - cars[0].posZ) * 0.545F), 20);
        if (signUntil > raceTime)
            switch (sign) {
                case 7:
                    // Each odd value draws a cell plain; the even value below draws the same cell
                    // mirrored, transform 2 being TRANS_MIRROR.
                    g.drawRegion(this.signImage, 0, 0, 26, 22, 0, 88, 42, 17);
                    break;
                case 6:
                    g.drawRegion(this.signImage, 0, 0, 26, 22, 2, 88, 42, 17);
                    break;
                case 5:
                    g.drawRegion(this.signImage, 26, 0, 26, 22, 0, 88, 42, 17);
                    break;
                case 4:
                    g.drawRegion(this.signImage, 26, 0, 26, 22, 2, 88, 42, 17);
                    break;
                case 3:
                    g.drawRegion(this.signImage, 52, 0, 26, 22, 0, 88, 42, 17);
                    break;
                case 2:
                    g.drawRegion(this.signImage, 52, 0, 26, 22, 2, 88, 42, 17);
                    break;
            }
    }


    // Renders the track section the player is on
    public void renderTrack(Graphics3D g3d, Graphics g) {
        // Renders only the section holding the player's segment, i.e. the four segments around it.
        MeshAppearance section = segments[cars[0].segmentIndex].section;
        for (int index = section.meshes.length - 1; index >= 0; index--)
        {
            g3d.render(section.meshes[index], section.transforms[index]);
        }
    }

    // Renders the player and the opponents near the player
    public void renderCars(Graphics3D g3d) {
        // The player is always drawn; opponents only from one segment behind to six ahead.
        Car playerCar = cars[0];
        playerCar.render(g3d);
        for (int index = cars.length - 1; index > 0; index--)
        {
            int segmentIndex = cars[index].segmentIndex;
            // An opponent more than ten segments behind the player is moved up a lap so it
            // compares across the start line.
            if (playerCar.segmentIndex - 10 > segmentIndex)
                segmentIndex += segments.length;
            if (segmentIndex >= playerCar.segmentIndex - 1 && segmentIndex <= playerCar.segmentIndex + 6)
                cars[index].render(g3d);
        }
    }

    /**
     * Draws total time, best lap, a ratio and a wrapped closing text; split values are zero-padded
     * to two digits.
     */
    private void drawResults(Graphics g) {
        g.setFont(smallFont);
        g.setColor(0xffffff);
        // splitTime writes shared fields, so each time is split and read before the next split.
        splitTime(finishTime);
        String time1 = ("" + minutes);
        String time2 = (seconds > 9 ? ("" + seconds) : ("0" + seconds));
        String time3 = (centiseconds > 9 ? ("" + centiseconds) : ("0" + centiseconds));
        timeParts[0] = time1;
        timeParts[1] = time2;
        timeParts[2] = time3;
        g.drawString(ResourceLoader.getString(TEXTS_TOTAL_TIME), 12, 109, 20);
        g.drawString(ResourceLoader.getFormattedString(TEXTS_TIME, timeParts), 164, 109, 24);

        splitTime(bestTime);
        time1 = ("" + minutes);
        time2 = (seconds > 9 ? ("" + seconds) : ("0" + seconds));
        time3 = (centiseconds > 9 ? ("" + centiseconds) : ("0" + centiseconds));
        g.drawString(ResourceLoader.getString(TEXTS_BEST_TIME), 12, 124, 20);
        g.drawString(ResourceLoader.getFormattedString(TEXTS_TIME, new String[] { time1, time2, time3 }), 164, 124, 24);

        g.drawString(ResourceLoader.getString(TEXTS_YOUR_RATIO), 12, 139, 20);
        if (useKmh) {
            // Numerator over finishTime, e.g. 100000 ms gives 700; the two numerators stand in the
            // same 55 to 34 proportion as the HUD speed factors.
            resultLines[0] = ("" + 70000000 / finishTime);
            g.drawString(ResourceLoader.getFormattedString(TEXTS_KMH, resultLines), 164, 139, 24);
        } else {
            resultLines[0] = ("" + 43272727 / finishTime);
            g.drawString(ResourceLoader.getFormattedString(TEXTS_MPH, resultLines), 164, 139, 24);
        }

        String[] texts = MenuRenderer.wrapText(ResourceLoader.getString(49), 152, smallFont);
        for (int lineIdx = 0; lineIdx < texts.length; ++lineIdx)
        {
            g.drawString(texts[lineIdx], 88, 154 + 15 * lineIdx, 17);
        }
    }


    // Draws a time as minutes:seconds.centiseconds
    private void drawDigits(Graphics g, int val, int y) {
        // Draws minutes, two separator cells and two-digit seconds and centiseconds; digit d uses
        // 9-pixel cell d + 2.
        splitTime(val);
        int x = 53;
        // The tens of minutes is drawn only at 10 minutes or more, but its space is always kept.
        if (minutes > 9)
        {
            g.drawRegion(this.timeDigits, (minutes / 10 + 2) * 9, 0, 9, 10, 0, x, y, 20);
        }
        x += 9;
        g.drawRegion(this.timeDigits, (minutes % 10 + 2) * 9, 0, 9, 10, 0, x, y, 20);
        x += 8;
        // Cell 1 separates minutes from seconds, and cell 0 separates seconds from centiseconds.
        g.drawRegion(this.timeDigits, 1 * 9, 0, 9, 10, 0, x, y, 20);
        x += 8;
        g.drawRegion(this.timeDigits, (seconds / 10 + 2) * 9, 0, 9, 10, 0, x, y, 20);
        x += 9;
        g.drawRegion(this.timeDigits, (seconds % 10 + 2) * 9, 0, 9, 10, 0, x, y, 20);
        x += 8;
        g.drawRegion(this.timeDigits, 0 * 9, 0, 9, 10, 0, x, y, 20);
        x += 8;
        g.drawRegion(this.timeDigits, (centiseconds / 10 + 2) * 9, 0, 9, 10, 0, x, y, 20);
        x += 9;
        g.drawRegion(this.timeDigits, (centiseconds % 10 + 2) * 9, 0, 9, 10, 0, x, y, 20);
    }

    // Process key press actions
    public void keyPressed(int key, int gameAction) {
        // Results screens fall through: GP results submit a score, both results queue a menu
        // return, and every case down to the intro sets skipRequested.
        switch (state) {
            case MENU_RESULTS:
                splitTime(finishTime);
                // Score encodes the finish time as minutes, seconds, centiseconds, e.g. 1:23.45
                // gives 12345.
                GameMIDlet.getInstance().gameScene.addScore(0, minutes * 10000 + seconds * 100 + centiseconds);
            case 7:
                state = MENU_START;
                nextScreen = 1;
            case MENU_INTRO:
                this.skipRequested = true;
                break;
            case 3:
                // Both game actions and number keys are read, so 4, 6, 7, 8 and 9 work as well as
                // the direction keys.
                switch (gameAction) {
                    case Canvas.LEFT:
                        this.leftHeld = true;
                        break;
                    case Canvas.RIGHT:
                        this.rightHeld = true;
                        break;
                    case Canvas.DOWN:
                        this.downHeld = true;
                        // Any brake key starts 500 ms of braking, which updateSteering counts
                        // down.
                        this.brakeTimer = 500;
                        break;
                }
                switch (key) {
                    case Canvas.KEY_NUM4:
                        this.leftHeld = true;
                        break;
                    case Canvas.KEY_NUM6:
                        this.rightHeld = true;
                        break;
                    case Canvas.KEY_NUM7:
                        this.downLeftHeld = true;
                        this.brakeTimer = 500;
                        break;
                    case Canvas.KEY_NUM8:
                        this.downHeld = true;
                        this.brakeTimer = 500;
                        break;
                    case Canvas.KEY_NUM9:
                        this.downRightHeld = true;
                        this.brakeTimer = 500;
                        break;
                }
                break;
            case 8:
                // Left or right flips the highlighted arrow; FIRE or 5 starts loading.
                if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6)
                    this.menuSelection = !this.menuSelection;
                if (gameAction != Canvas.FIRE && key != Canvas.KEY_NUM5)
                    break;
                state = 11;
                break;
            case 19:
                // Any key on the ready screen starts the race with race music and the back soft
                // key.
                beginRace();
                state = 3;
                view.setSoftKey(backCommand, titleImage);
                playSound(BGM_RACE, -1, "audio/amr");
                break;
            ///Pause game///
            case MENU_PAUSE:
                // Up or down flips the pause choice; FIRE or 5 acts on it.
                if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)
                    this.resumeSelected = !this.resumeSelected;

                if (gameAction != Canvas.FIRE && key != Canvas.KEY_NUM5)
                    break;
                if (resumeSelected)
                {
                    playSound(BGM_RACE, -1, "audio/amr");
                    state = 3;
                    view.clearSoftKey(backCommand);
                    view.clearSoftKey(okCommand);
                    view.setSoftKey(backCommand, titleImage);
                    break;
                }
                // Quitting queues nextScreen 2, which applyPending handles.
                state = MENU_START;
                nextScreen = 2;
                break;
        }
    }

    /**
     * Held keys are tracked by press and release flags, so repeats need no handling.
     */
    public void keyRepeated(int key, int gameAction) {
    }

    // Process key release actions
    public void keyReleased(int key, int gameAction) {
        // Releases are handled in every state, so a key let go during pause does not stay held.
        switch (gameAction) {
            case Canvas.LEFT:
                this.leftHeld = false;
                break;
            case Canvas.RIGHT:
                this.rightHeld = false;
                break;
            case Canvas.DOWN:
                this.downHeld = false;
                break;
        }

        switch (key) {
            case Canvas.KEY_NUM4:
                this.leftHeld = false;
                break;
            case Canvas.KEY_NUM6:
                this.rightHeld = false;
                break;
            case Canvas.KEY_NUM7:
                this.downLeftHeld = false;
                break;
            case Canvas.KEY_NUM8:
                this.downHeld = false;
                break;
            case Canvas.KEY_NUM9:
                this.downRightHeld = false;
                break;
        }
    }

    /**
     * OK starts loading on the mode screen and resumes or quits from pause; back leaves the mode
     * screen or pauses a race.
     */
    public void dispatchCommand(Command command) {
        if (command == this.okCommand) {
            if (state == 8) {
                state = 11;
            } else if (state == MENU_PAUSE) {
                if (this.resumeSelected) {
                    playSound(BGM_RACE, -1, "audio/amr");
                    state = 3;
                    view.clearSoftKey(backCommand);
                    view.clearSoftKey(okCommand);
                    view.setSoftKey(backCommand, titleImage);
                } else {
                    state = MENU_START;
                    nextScreen = 2;
                }
            }
        } else if (command == this.backCommand) {
            // Back on the mode screen queues the return to the menu.
            if (state == 8) {
                nextScreen = 2;
            } else if (state == 3) {
                onPause();
            }
        }
    }

    /**
     * Returns the shared static array, not a copy.
     */
    public int[] getLevels() {
        return levels;
    }

    /**
     * Clears held keys before a race so presses from earlier screens do not steer or brake.
     */
    private void clearInputs() {
        this.leftHeld = false;
        this.rightHeld = false;
        this.brakeHeld = false;
        this.downHeld = false;
        this.downLeftHeld = false;
        this.downRightHeld = false;
    }


    ///
    // Sound handling

    public void playSound(int soundId, int loopCount, String type)
    {
        // Nothing plays while sound is off; the current player is stopped before any new sound.
        if (!audio.isSoundEnabled())
            return;
        try
        {
            stopSound();

            // The player is rebuilt only for a new sound id; the same id restarts the prefetched
            // player.
            if (player == null || soundId != currentSoundId)
            {
                freeResources();

                try {
                    // Path is "/" plus the id with its top bit cleared.
                    player = Manager.createPlayer(
                        getClass().getResourceAsStream(
                            "/" + (soundId & 0x7fffffff)),
                        type);
                    player.prefetch();
                } catch (Throwable e) {
                }

                // The id is recorded even if creation failed; the null player then throws below
                // and the outer catch skips playback.
                currentSoundId = soundId;
            }

            // Volume is set to 50 when the player offers a volume control.
            VolumeControl control = (VolumeControl)player.getControl(
                "VolumeControl");

            if (control != null)
                control.setLevel(50);

            // -1 loops without end (music); 1 plays once (jingles).
            player.setLoopCount(loopCount);

            try {
                player.start();
            } catch (Throwable e) {
            }
        }
        catch (Throwable t)
        {
        }
    }

    public void stopSound()
    {
        // Stops without closing, so playSound can restart the same player.
        try
        {
            // A closed player is never stopped.
            if (player != null && player.getState() != Player.CLOSED)
            {
                player.stop();
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Closes the player and forgets its id so the next playSound creates a new one.
     */
    protected void freeResources()
    {
        try
        {
            if (player != null && player.getState() != Player.CLOSED)
            {
                player.close();
            }
            // Cleared even when the player was already closed.
            player = null;
            currentSoundId = -1;
        }
        catch (Exception e)
        {
        }
    }
}
