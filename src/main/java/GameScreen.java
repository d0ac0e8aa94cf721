/*
 * Runs the whole application on one full-screen canvas: the first run of the Runnable loads
 * strings, images, layers and the saved record, builds the main and pause menus, and then shows
 * the main menu. Later runs start from menu commands with requestType set; each sends a scrambled
 * POST to the score server and turns the reply into chained menu pages. Key presses go to the game
 * engine while screenState is 1 and to the current MenuScreen otherwise, and chosen menu items
 * come back through onItemSelected, which matches them by identity against the stored MenuItem
 * fields. Player name, password, session token, five save slots and the high score table are
 * shared between these paths and persisted together by saveProgress in record store "s". A
 * downloaded level is cached in record store "Level" as a header record followed by a data record.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas: renders the game view and the menus and talks to the high score server.
 */
public final class GameScreen extends FullCanvas implements Runnable
{

    /** Text resources */
    public static String[] strings;
    /** Owning midlet */
    public final GMIDlet midlet;
    /** Game view pane */
    private GameEngine gameView;
    /** Platform viewport */
    public final Display display;
    /*
     * Menu items:
     */
    public MenuItem newGameItem;
    public MenuItem continueItem;
    public MenuItem settingsItem;
    public MenuItem exitItem;
    public MenuItem restartItem;
    public MenuItem helpItem;
    public MenuItem storyItem;
    public MenuItem aboutItem;
    public MenuItem gameMenuItem;
    public MenuItem startItem;
    public MenuItem quitItem;
    public MenuItem mainMenuItem;
    public MenuItem menuCommand;
    public MenuItem resumeItem;
    /**
     * Opens the login form; the page built for a server reply entry of type 4 also carries it.
     */
    private MenuItem nameEntryItem;
    private MenuItem loadItem;
    private MenuItem saveItem;
    private MenuItem scoresItem;
    private MenuItem optionsItem;
    private MenuItem topScoresItem;
    private MenuItem moreScoresItem;
    private MenuItem sendScoreItem;
    /**
     * Reopens the login form after the server refused a login.
     */
    private MenuItem retryLoginItem;
    private MenuItem rankItem;
    private MenuItem retryItem;
    /**
     * Last command that started a server request; retryItem passes it back to onItemSelected to
     * send the same request again.
     */
    private MenuItem pendingItem;
    /**
     * Screen that startItem returns to and that an aborted request falls back to.
     */
    private MenuScreen previousScreen;
    private MenuItem connectItem;
    private MenuItem playItem;
    private MenuItem savedLevelItem;
    private MenuItem soundItem;
    private MenuItem effectsItem;
    private MenuItem musicItem;
    private MenuItem vibrationItem;
    private MenuItem confirmItem;
    private MenuItem resetItem;
    private MenuItem abortItem;
    /**
     * Item of type 7 whose data is a byte array with the fill value in its first byte; startup
     * raises that value to 100, and new levels reuse the item on their loading page.
     */
    public MenuItem progressBar;
    /**
     * Submit item of the login form; it is recreated each time the form opens and set to null once
     * a login is accepted.
     */
    public MenuItem uploadItem;
    /**
     * Submit button of the code entry forms built from server replies; selecting it sends request
     * type 4097 with inputBuffer.
     */
    public MenuItem uploadButton;
    /** Saved game slots */
    private byte[] recordData;
    /** Top menu screen */
    public MenuScreen mainMenuScreen;
    /** In-game menu screen */
    public MenuScreen pauseMenuScreen;
    /** Active page */
    private MenuScreen currentScreen;
    /**
     * -1 while starting up, 1 while the game view is shown and takes keys, 2 for menus shown over
     * or after a game.
     */
    private int screenState = -1;
    private MenuScreen loadScreen;
    private MenuScreen saveScreen;
    /**
     * Height reserved for the header image; startup sets it to the height of image 0 plus 2.
     */
    public int topMargin = 20;
    private final int maxLines = 60;
    /**
     * Index of the current built-in level; the level resource is named by this number, so level 0
     * is read from "/0".
     */
    public int playCount;
    /**
     * -1 is the value set when a game starts from the first level; showResult stores the energy
     * left after a passed level.
     */
    public int lastEnergy = -1;
    public long lastScore;
    /**
     * Decoded image drawn centred while no menu page exists and no game runs; startup clears it
     * after use.
     */
    private short[] splashData;
    /**
     * 0 makes run() perform startup; any other value is written first in the request body and
     * picks the request: 1 new login, 257 login of a server-issued account, 4097 code submission,
     * 36866 level browsing, 73729 score upload, 81921 rank query, 81922 score list page.
     */
    private int requestType = 0;
    private String playerName;
    private String password;
    /**
     * True when the credentials came from the server in a type 4 reply entry; logins then use
     * request type 257, and the login form does not prefill the password.
     */
    private boolean accountSaved;
    /** Hiscores service url */
    private static String hiscoreUrl;
    /**
     * Seeded once from the clock; it only picks the scramble key written by saveProgress.
     */
    private final Random random;
    private final int barHeight = 30;
    /** Menu labels */
    public String[] scriptMessages;
    /** Masked name of the application property sent with requests */
    public char[] propertyKeyChars =
    {
        'H', 'L', 'A', 'i', '`', 'q', '(', 'O', 'd', 'w', '(', 'P', 'W', 'I'
    };
    /**
     * Bytes per save slot: 19 header bytes plus the length of GameEngine.saveData, fixed at
     * startup.
     */
    private static int recordSize;
    /**
     * Start time of the current play session, sent as field "z" and saved in each slot; a new game
     * resets it.
     */
    public static long savedTime;
    /**
     * Free heap measured after resources load, sent as field "p".
     */
    public static long freeMemoryAtStart;
    /**
     * Status page a login form opened from a server reply returns to when cancelled.
     */
    private MenuScreen continueScreen;
    /**
     * Server path being browsed, "/" at the root; after a download its last segment becomes
     * levelFileName.
     */
    private String currentPath;
    /**
     * Status page that currently shows a directory listing; items chosen on it extend currentPath.
     */
    private MenuScreen browserScreen;
    private MenuItem parentDirItem;
    /**
     * True while a downloaded or cached level is played, so restart reloads that level instead of
     * a built-in one.
     */
    public static boolean savedLevelMode;
    /** Current level file name */
    public static String levelFileName;
    /** Game mode: 1 for built-in levels, 2 for a downloaded level */
    public static int gameMode = 1;
    /**
     * Submit item added under the choice list of a status 4 reply.
     */
    private MenuItem selectItem;
    private MenuItem choiceItem;
    /**
     * Filled together with choiceSuffixes and formTemplate from a status 4 reply; selectItem
     * merges the chosen entries into the template and clears them.
     */
    private String[] choicePrefixes;
    private String[] choiceSuffixes;
    private String formTemplate;
    /**
     * System property names sent as key/value pairs with every request, with "NA" standing in for
     * any that are unset.
     */
    private static final String[] PLATFORM_KEYS =
    {
        "microedition.configuration", "microedition.profiles",
        "microedition.PLATFORM", "microedition.locale",
        "microedition.encoding"
    };
    /** Current session token */
    public String sessionToken = "";
    /**
     * Written by abortItem on the event thread and read by the request thread, so the flag is
     * volatile.
     */
    private volatile boolean aborted = false;
    /**
     * Set by any failed step of one request attempt; run() retries while it stays set within the
     * retry window.
     */
    private volatile boolean requestFailed = false;
    /*
     * HTTP connection objects
     */
    public HttpConnection httpConnection;
    /** Readable connection stream */
    public DataInputStream responseStream;
    /**
     * Sent as two bytes with score requests; for score lists they hold the page number and the
     * page size of 5.
     */
    private int slotIndex;
    private int slotCount;
    /**
     * Reset to an empty string at the start of each request and sent with score requests.
     */
    private String requestDetail;
    /**
     * Level body received with status 276; while it is non-null the next level start reads it
     * instead of the cache, and starting a level clears it.
     */
    private byte[] levelData;
    /**
     * True when a downloaded level could not be cached; restart then disappears from the game-over
     * and pause menus.
     */
    private boolean cacheFailed;
    /**
     * Screen that login and code forms return to, found by findReturnScreen; setScreen clears it
     * once that screen is shown.
     */
    private MenuScreen lastListScreen;
    private int scorePage = 0;
    /**
     * Number of built-in levels, read from the "/l" resource.
     */
    public int levelCount = 1;
    /**
     * Five scores in descending order, where 0 marks an empty place; highScoreNames holds the
     * matching names.
     */
    private long[] highScores;
    private String[] highScoreNames;
    /**
     * Score of the last finished built-in game; the game menu offers a working send-score entry
     * only while it is above 0.
     */
    private long currentScore;
    /**
     * Time at which the last result was recorded, sent together with the score.
     */
    private long startTime;
    /**
     * Edited in place by the login form's input item; its content is sent as the name on login
     * requests.
     */
    private final StringBuffer nameBuffer = new StringBuffer(10);
    private final StringBuffer passwordBuffer = new StringBuffer(10);
    /**
     * Buffer of the code entry item on the latest server form; request type 4097 sends its text.
     */
    private StringBuffer inputBuffer;

    public GameScreen(GMIDlet instance)
    {
        // The constructor only sets fields; startup work waits until run() is called with
        // requestType 0.
        midlet = instance;
        display = Display.getDisplay(midlet);
        // Empty credentials let saveProgress write before any login, since writeUTF would throw on
        // null.
        password = "";
        playerName = "";
        random = new Random(System.currentTimeMillis());
    }

    public final void paint(Graphics g)
    {
        // Published as statics so the GMIDlet draw helpers paint into this frame.
        GMIDlet.graphics = g;
        GMIDlet.directGraphics = DirectUtils.getDirectGraphics(g);
        // Clears any translation left by an earlier frame so drawing starts at the screen origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        if (screenState == 1)
        {
            gameView.paint(g);
        } else if (currentScreen != null)
        {
            // After startup, menus get a black background, header image 0 centred at the top and
            // content moved down by topMargin; during startup the loading page fills the whole
            // screen.
            if (screenState != -1)
            {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                GMIDlet.drawImage(0, getWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
                g.translate(-g.getTranslateX(), topMargin - g.getTranslateY());
            } else
            {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            // The 3-pixel left inset matches the page width of getWidth() - 6 used for every page
            // here.
            g.translate(3 - g.getTranslateX(), 0);
            currentScreen.paint(g);
        } else if (splashData != null)
        {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            GMIDlet.drawSplash(splashData, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Resets the translation so the next user of the Graphics object starts at the origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    public final void showNotify()
    {
        // Only a running game is resumed; in menus hideNotify has already set screenState to 2, so
        // a later showNotify leaves the game paused.
        if (screenState == 1)
        {
            gameView.resume();
        }
    }

    public final void hideNotify()
    {
        // Hiding the canvas mid-game pauses the engine and switches to the pause menu, so the
        // player returns to a menu rather than a running game.
        if (screenState == 1)
        {
            gameView.pause();
            setScreen(pauseMenuScreen);
            screenState = 2;
            repaint();
        }
    }

    public static final String formatLong(long value)
    {
        return Long.toString(value);
    }

    /**
     * Builds a scrolling text page from a resource holding a short line count followed by that
     * many UTF strings, each added as a type 2 item.
     */
    private final void showTextScreen(String name)
    {
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name));
            MenuScreen page = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
            page.minHeight = 20;
            page.scrollStep = 1;
            short n = in.readShort();
            for (int i = 0; i < n; i++)
            {
                page.addItem(2, in.readUTF());
            }
            in.close();
            // The about page also gets a version line from the MIDlet-Version attribute.
            if (name.equals("ab"))
            {
                page.addItem(1, strings[37] + ": " + midlet.getAppProperty("MIDlet-Version"));
            }
            page.rightCommand = MenuScreen.backCommand;
            page.layout();
            // Any missing resource or read error leaves the current screen unchanged, since the
            // catch below does nothing.
            setScreen(page);
        } catch (Exception e)
        {
        }
    }

    /**
     * Record layout: options byte, name, password, accountSaved flag, session token, two key
     * bytes, the scrambled save slots, then five score and name pairs; the startup part of run()
     * reads it in the same order.
     */
    public final void saveProgress()
    {
        // Create a new record containing game state
        try
        {
            ByteArrayOutputStream recordOut = new ByteArrayOutputStream(150);
            DataOutputStream dataOut = new DataOutputStream(recordOut);
            dataOut.writeByte(GMIDlet.options);
            dataOut.writeUTF(playerName);
            dataOut.writeUTF(password);
            dataOut.writeBoolean(accountSaved);
            dataOut.writeUTF(sessionToken);
            // nextInt() % 253 lies in -252..252, so m ends up in 1..253; the same reasoning puts n
            // in 1..7.
            int m = 1 + Math.abs(random.nextInt() % 253);
            int n = 1 + Math.abs(random.nextInt() % 7);
            dataOut.writeByte(m);
            dataOut.writeByte(n);
            // Serialize slot data in reverse order
            for (int i = recordData.length - 1; i >= 0; i--)
            {
                dataOut.writeByte((byte) encodeByte(m, n, recordData[i]));
                // The byte cast makes m wrap from 127 to -128, and the loader's byte m++ wraps the
                // same way; n cycles 0..7, and a roll of 0 leaves only the XOR.
                m = (byte) (m + 1);
                n = (byte) ((n + 1) % 8);
            }
            // Exactly five entries are written, with empty strings for null names, because the
            // loader reads five fixed pairs.
            for (int i = 0; i < 5; i++)
            {
                dataOut.writeLong(highScores[i]);
                if (highScoreNames[i] != null)
                {
                    dataOut.writeUTF(highScoreNames[i]);
                } else
                {
                    dataOut.writeUTF("");
                }
            }
            recordOut.close();
            dataOut.close();
            // ByteArrayOutputStream keeps its bytes after close, so the array is still complete
            // here.
            byte[] record = recordOut.toByteArray();
            RecordStore recordStore = null;
            try
            {
                recordStore = RecordStore.openRecordStore("s", true);
                // A new store gets its first record, which has id 1; later saves overwrite record
                // 1 in place.
                if (recordStore.getNumRecords() == 0)
                {
                    recordStore.addRecord(record, 0, record.length);
                } else
                {
                    recordStore.setRecord(1, record, 0, record.length);
                }
            } catch (RecordStoreException ex)
            {
            } finally
            {
                try
                {
                    if (recordStore != null)
                    {
                        recordStore.closeRecordStore();
                    }
                } catch (RecordStoreException ex)
                {
                }
            }
        } catch (IOException ex)
        {
        }
    }

    /**
     * Chooses the commands of the game-over page and, for built-in games, whether a high score
     * page or a score summary comes before it.
     */
    public final void showResult(MenuScreen gameOverMenu, boolean passed, long score, int energy)
    {
        MenuScreen resultPage = gameOverMenu;
        // A passed built-in level advances playCount and keeps score and energy for the next
        // level.
        if (passed && gameMode == 1)
        {
            playCount++;
            lastScore = score;
            lastEnergy = energy;
            // Levels remain, so the page offers continue and save; after the last level only a
            // single-level game offers restart.
            if (playCount < levelCount)
            {
                // Display 2 buttons
                gameOverMenu.leftCommand = continueItem;
                gameOverMenu.rightCommand = saveItem;
                gameOverMenu.owner = this;
            } else
            {
                gameOverMenu.rightCommand = mainMenuItem;
                if (levelCount == 1)
                {
                    gameOverMenu.leftCommand = restartItem;
                    gameOverMenu.owner = this;
                }
            }
        } else
        {
            // Failed runs and downloaded levels offer restart unless caching the level failed.
            if (!cacheFailed)
            {
                gameOverMenu.leftCommand = restartItem;
            }
            gameOverMenu.rightCommand = mainMenuItem;
            gameOverMenu.owner = this;
        }
        screenState = 2;
        gameView.stop();
        // The engine is stopped and dropped; the next level or restart builds a new GameEngine.
        gameView = null;
        if (gameMode == 1)
        {
            currentScore = score;
            startTime = System.currentTimeMillis();
            // Same as !passed || playCount >= levelCount, so scores are ranked only when the run
            // has ended.
            if (!passed || (passed && playCount >= levelCount))
            {
                // High score: save it and go to high score page
                int nameIndex = insertHighScore(currentScore);
                // insertHighScore returns the new place 0..4, or -1 when the score did not make
                // the table.
                if (nameIndex >= 0)
                {
                    saveProgress();
                    resultPage = buildScoresScreen(nameIndex);
                } else if (score > 0)
                {
                    // Show score summary
                    resultPage = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
                    resultPage.addItem(1, strings[38]);
                    resultPage.addItem(1, formatLong(currentScore));
                    resultPage.layout();
                }
            }
            // When a score page comes first, its left command leads on to the game-over page, its
            // right command sends the score, and startItem returns to the game-over page through
            // previousScreen.
            if (resultPage != gameOverMenu)
            {
                resultPage.leftCommand = new MenuItem(5, new Object[]
                        {
                            strings[0], gameOverMenu
                        });
                resultPage.rightCommand = sendScoreItem;
                resultPage.owner = this;
                previousScreen = gameOverMenu;
            }
        }
        setScreen(resultPage);
        // Track 1 follows a pass and track 2 a failure.
        GMIDlet.playMusic(passed ? 1 : 2);
    }

    public final void run()
    {
        // The same run() serves both roles: requestType 0 runs startup, and any other value sends
        // that server request.
        aborted = false;
        long splashEnd = 0L;
        byte backgroundIndex = 0;
        if (requestType != 0)
        {
            // Server request
            MenuScreen statusScreen = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
            statusScreen.rightCommand = startItem;
            MenuScreen page = null;
            MenuScreen firstPage = null;
            byte[] levelHeader = null;
            DataOutputStream requestOut = null;
            DataOutputStream dataOut = null;
            ByteArrayOutputStream bytesOut = null;
            aborted = false;
            requestFailed = false;
            requestDetail = "";
            boolean saveNeeded = false;
            // Start of the 4-second window in which failed attempts are repeated.
            long requestStart = System.currentTimeMillis();
            // Each pass builds, scrambles and sends the whole request once; the loop ends through
            // one of the returns below.
            while (true)
            {
                requestFailed = false;
                try
                {
                    bytesOut = new ByteArrayOutputStream();
                    dataOut = new DataOutputStream(bytesOut);
                    dataOut.writeInt(requestType);
                    // 9 is the number of key/value string pairs that follow: account, z, p, the
                    // device identifier and the five platform properties.
                    dataOut.writeShort(9);
                    dataOut.writeUTF("account");
                    dataOut.writeUTF(sessionToken);
                    dataOut.writeUTF("z");
                    dataOut.writeUTF(Long.toString(savedTime));
                    dataOut.writeUTF("p");
                    dataOut.writeUTF(Long.toString(freeMemoryAtStart));
                    dataOut.writeUTF("imei");
                    // A device identifier system property, replaced by "NA" when unset because
                    // writeUTF throws on null.
                    String imei = System.getProperty("com.siemens.IMEI");
                    if (imei == null)
                    {
                        imei = "NA";
                    }
                    dataOut.writeUTF(imei);
                    for (int i = 0; i < PLATFORM_KEYS.length; i++)
                    {
                        String key = PLATFORM_KEYS[i];
                        dataOut.writeUTF(key);
                        String value = System.getProperty(key);
                        if (value == null)
                        {
                            value = "NA";
                        }
                        dataOut.writeUTF(value);
                    }
                    // A new login sends the typed credentials; every other request sends the
                    // stored ones, and type 257 adds the typed ones again further on.
                    if (requestType == 1)
                    {
                        dataOut.writeUTF(nameBuffer.toString());
                        dataOut.writeUTF(passwordBuffer.toString());
                    } else
                    {
                        dataOut.writeUTF(playerName);
                        dataOut.writeUTF(password);
                    }
                    // Fixed fields follow: ints 1 and 11, the game mode, a zero short, three
                    // identifying strings, and the value of the application property named by
                    // propertyKeyChars.
                    dataOut.writeInt(1);
                    dataOut.writeInt(11);
                    dataOut.writeInt(gameMode);
                    dataOut.writeShort(0);
                    dataOut.writeUTF("Submarine3");
                    dataOut.writeUTF("30");
                    dataOut.writeUTF("Nokia30");
                    dataOut.writeUTF(midlet.getAppProperty(new String(propertyKeyChars)));
                    // Type-specific tail of the request; types 1 and 36866 style lookups add only
                    // what is listed, and other types add nothing.
                    switch (requestType)
                    {
                        case 257:
                            dataOut.writeUTF(nameBuffer.toString());
                            dataOut.writeUTF(passwordBuffer.toString());
                            break;
                        case 4097:
                            dataOut.writeUTF(inputBuffer.toString());
                            break;
                        case 36866:
                            dataOut.writeUTF(currentPath);
                            break;
                        case 73729:
                            dataOut.writeLong(currentScore);
                            dataOut.writeLong(startTime);
                            // The engine state goes out as a long length followed by its bytes.
                            dataOut.writeLong(GameEngine.saveData.length);
                            dataOut.write(GameEngine.saveData);
                            dataOut.writeByte(slotIndex);
                            dataOut.writeByte(slotCount);
                            dataOut.writeUTF(requestDetail);
                            break;
                        case 81921:
                        case 81922:
                            dataOut.writeByte(slotIndex);
                            dataOut.writeByte(slotCount);
                            dataOut.writeUTF(requestDetail);
                            break;
                        default:
                            break;
                    }
                    dataOut.flush();
                    byte[] plain = bytesOut.toByteArray();
                    // Encoded request: 2 key bytes followed by the scrambled body
                    byte[] encoded = new byte[plain.length + 2];
                    // A fresh key is drawn for each attempt from a clock-seeded Random.
                    Random keyRandom = new Random(System.currentTimeMillis());
                    int m = 1 + Math.abs(keyRandom.nextInt() % 253);
                    int n = 1 + Math.abs(keyRandom.nextInt() % 7);
                    encoded[0] = (byte) m;
                    encoded[1] = (byte) n;
                    for (int i = 0; i < plain.length; i++)
                    {
                        encoded[i + 2] = (byte) encodeByte(m, n, plain[i]);
                        m = (byte) (m + 1);
                        n = (byte) ((n + 1) % 8);
                    }
                    String url = hiscoreUrl;
                    // Loops over server addresses: a 302 status sets url to the next address and
                    // resends the same scrambled body there.
                    while (url != null)
                    {
                        httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                        httpConnection.setRequestMethod("POST");
                        requestOut = httpConnection.openDataOutputStream();
                        requestOut.write(encoded);
                        requestOut.flush();
                        // Any status other than 200 ends this attempt as failed.
                        if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
                        {
                            requestFailed = true;
                            break;
                        }
                        // Clearing url ends the loop after this response unless a redirect sets it
                        // again.
                        url = null;
                        responseStream = httpConnection.openDataInputStream();
                        // Reply layout: a byte page count, then per entry a short type, a short
                        // length and the body, then an int status and status-specific fields.
                        byte pageCount = responseStream.readByte();
                        MenuScreen lastPage = null;
                        // Entry types: 1 text page, 2 text with a code entry form, 3 new session
                        // token, 4 text with server-issued credentials; other types are skipped by
                        // their length.
                        for (int i = 0; i < pageCount; i++)
                        {
                            short pageType = responseStream.readShort();
                            short pageLength = responseStream.readShort();
                            switch (pageType)
                            {
                                case 1:
                                {
                                    page = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
                                    page.addItem(2, responseStream.readUTF());
                                    break;
                                }
                                case 2:
                                {
                                    // A login of a server-issued account skips the form entry by
                                    // its declared length.
                                    if (requestType != 257)
                                    {
                                        String text = responseStream.readUTF();
                                        page = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
                                        page.addItem(2, text);
                                        inputBuffer = new StringBuffer(14);
                                        // The code entry item is type 3 with inputMode 4; the
                                        // upload button below submits it as request type 4097.
                                        page.addItem(3, inputBuffer).inputMode = 4;
                                        uploadButton = new MenuItem(0, strings[47]);
                                        page.addItem(uploadButton);
                                        page.compact = true;
                                        continueScreen = statusScreen;
                                        break;
                                    }
                                    responseStream.skipBytes(pageLength);
                                    break;
                                }
                                case 3:
                                    // The token is kept and written by saveProgress once the
                                    // request loop ends.
                                    sessionToken = responseStream.readUTF();
                                    saveNeeded = true;
                                    break;
                                case 4:
                                {
                                    String text = responseStream.readUTF();
                                    page = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
                                    page.addItem(2, text);
                                    page.addItem(nameEntryItem);
                                    // Server-issued credentials replace the local ones and mark
                                    // the account as server-issued.
                                    playerName = responseStream.readUTF();
                                    password = responseStream.readUTF();
                                    accountSaved = true;
                                    continueScreen = statusScreen;
                                    saveNeeded = true;
                                    break;
                                }
                                default:
                                {
                                    responseStream.skipBytes(pageLength);
                                    break;
                                }
                            }
                            // Pages are chained: each earlier page's left command opens the next
                            // one, and the first page is shown before the status page.
                            if (page != null)
                            {
                                if (firstPage == null)
                                {
                                    firstPage = page;
                                }
                                if (lastPage != null)
                                {
                                    lastPage.leftCommand = new MenuItem(5, new Object[]
                                            {
                                                strings[0], page
                                            });
                                }
                                lastPage = page;
                                page.owner = this;
                                page.layout();
                            }
                        }
                        // The last page leads on to the status page.
                        if (page != null)
                        {
                            page.leftCommand = new MenuItem(5, new Object[]
                                    {
                                        strings[0], statusScreen
                                    });
                        }
                        int status = responseStream.readInt();
                        boolean redirected = false;
                        // 300 adds the server's message and fails, 302 redirects to the address
                        // read here, 66051 fails, and other statuses go on to type-specific
                        // reading.
                        switch (status)
                        {
                            case 300:
                            {
                                statusScreen.addItem(2, responseStream.readUTF());
                                requestFailed = true;
                                break;
                            }
                            case 302:
                                url = responseStream.readUTF();
                                try
                                {
                                    // The old stream, connection and request stream are closed
                                    // before the redirected attempt opens new ones.
                                    responseStream.close();
                                    responseStream = null;
                                } catch (Exception e)
                                {
                                }
                                try
                                {
                                    httpConnection.close();
                                    httpConnection = null;
                                } catch (Exception e)
                                {
                                }
                                try
                                {
                                    requestOut.close();
                                    requestOut = null;
                                } catch (Exception e)
                                {
                                }
                                redirected = true;
                                break;
                            case 66051:
                                requestFailed = true;
                                break;
                            default:
                                break;
                        }
                        if (requestFailed)
                        {
                            break;
                        }
                        if (redirected)
                        {
                            continue;
                        }
                        // Every branch below ends with continue, which retests url; it is null
                        // now, so the address loop ends and the reply is done.
                        switch (requestType)
                        {
                            case 1:
                            case 257:
                            {
                                // Each login reply carries a message line, added before its status
                                // is checked.
                                statusScreen.addItem(2, responseStream.readUTF());
                                switch (status)
                                {
                                    // 290 and 292 accept the login; the typed credentials become
                                    // the stored ones.
                                    case 290:
                                    case 292:
                                    {
                                        // Login accepted
                                        String oldName = playerName;
                                        playerName = nameBuffer.toString();
                                        password = passwordBuffer.toString();
                                        accountSaved = false;
                                        // A first login claims the anonymous scores; switching to
                                        // a different name clears every save slot and
                                        // currentScore, while the same name keeps them.
                                        if (oldName.length() == 0)
                                        {
                                            for (int i = 0; i < highScoreNames.length; i++)
                                            {
                                                if (highScores[i] > 0L)
                                                {
                                                    highScoreNames[i] = playerName;
                                                }
                                            }
                                        } else if (!oldName.equals(playerName))
                                        {
                                            // Another player: drop saved games
                                            for (int i = 0; i < recordData.length; i++)
                                            {
                                                recordData[i] = 0;
                                            }
                                            currentScore = 0L;
                                        }
                                        saveNeeded = true;
                                        uploadItem = null;
                                        // After success the status page returns to the screen the
                                        // login form came from.
                                        statusScreen.leftCommand = new MenuItem(5, new Object[]
                                                {
                                                    strings[0], lastListScreen
                                                });
                                        statusScreen.rightCommand = null;
                                        continue;
                                    }
                                    default:
                                        // A refused login offers to edit the credentials again, or
                                        // to cancel back to lastListScreen.
                                        statusScreen.leftCommand = retryLoginItem;
                                        statusScreen.rightCommand = new MenuItem(5, new Object[]
                                                {
                                                    strings[45], lastListScreen
                                                });
                                        continue;
                                }
                            }
                            case 4097:
                            {
                                statusScreen.addItem(2, responseStream.readUTF());
                                switch (status)
                                {
                                    // 288 and 293 ask for another code, so a fresh entry form is
                                    // added to the status page.
                                    case 288:
                                    case 293:
                                        inputBuffer = new StringBuffer(14);
                                        statusScreen.addItem(3, inputBuffer).inputMode = 4;
                                        uploadButton = new MenuItem(0, strings[47]);
                                        statusScreen.addItem(uploadButton);
                                        statusScreen.compact = true;
                                        statusScreen.rightCommand = new MenuItem(5, new Object[]
                                                {
                                                    strings[45], lastListScreen
                                                });
                                        continue;
                                    default:
                                        // Any other status ends the code exchange and drops the
                                        // input buffer.
                                        inputBuffer = null;
                                        statusScreen.leftCommand = new MenuItem(5, new Object[]
                                                {
                                                    strings[0], lastListScreen
                                                });
                                        continue;
                                }
                            }
                            case 36866:
                            case 73729:
                            case 81921:
                            case 81922:
                                switch (status)
                                {
                                    // Status 4 sends a template, a message and a choice count,
                                    // then per choice a label, a suffix, a prefix and an int that
                                    // is read and dropped; one trailing string is also read and
                                    // dropped.
                                    case 4:
                                    {
                                        // Choice form
                                        formTemplate = responseStream.readUTF();
                                        statusScreen.addItem(2, responseStream.readUTF());
                                        short choiceCount = responseStream.readShort();
                                        String[] labels = new String[choiceCount];
                                        choiceSuffixes = new String[choiceCount];
                                        choicePrefixes = new String[choiceCount];
                                        for (int i = 0; i < choiceCount; i++)
                                        {
                                            labels[i] = responseStream.readUTF();
                                            choiceSuffixes[i] = responseStream.readUTF();
                                            choicePrefixes[i] = responseStream.readUTF();
                                            responseStream.readInt();
                                        }
                                        responseStream.readUTF();
                                        // The labels become a selectable choice item, and
                                        // selectItem later reads its value.
                                        choiceItem = statusScreen.addItem(0, labels);
                                        statusScreen.addItem(selectItem);
                                        statusScreen.compact = true;
                                        continue;
                                    }
                                    case 266:
                                    {
                                        statusScreen.addItem(2, responseStream.readUTF());
                                        continue;
                                    }
                                    // 270 and 299 carry two ints that are skipped, then a line
                                    // count and that many lines.
                                    case 270:
                                    case 299:
                                    {
                                        // Score lines
                                        responseStream.readInt();
                                        responseStream.readInt();
                                        int lineCount = responseStream.readInt();
                                        if (lineCount == 0)
                                        {
                                            statusScreen.addItem(1, strings[46]);
                                            continue;
                                        }
                                        // A full page of 5 lines on a score list offers the next
                                        // page, which increments scorePage.
                                        if (requestType == 81922 && lineCount == 5)
                                        {
                                            statusScreen.leftCommand = moreScoresItem;
                                        }
                                        // Reading stops early once the user aborts.
                                        while (--lineCount >= 0 && !aborted)
                                        {
                                            statusScreen.addItem(2, responseStream.readUTF());
                                        }
                                        continue;
                                    }
                                    case 272:
                                    {
                                        // Directory listing
                                        int entryCount = responseStream.readShort() + responseStream.readShort();
                                        if (entryCount > 0)
                                        {
                                            // A non-empty listing turns the status page into the
                                            // browser, with parentDirItem as its right command.
                                            browserScreen = statusScreen;
                                            statusScreen.rightCommand = parentDirItem;
                                        }
                                        String[] names = new String[entryCount];
                                        byte[][] entries = new byte[entryCount][];
                                        for (int i = 0; i < entryCount && !aborted; i++)
                                        {
                                            names[i] = responseStream.readUTF();
                                            entries[i] = new byte[responseStream.readInt()];
                                            responseStream.readFully(entries[i], 0, entries[i].length);
                                            statusScreen.addItem(0, names[i]);
                                        }
                                        statusScreen.compact = true;
                                        continue;
                                    }
                                    // 276 carries a level as a length-prefixed header and a
                                    // length-prefixed body; the body stays in levelData and is
                                    // cached after the loop.
                                    case 276:
                                    {
                                        // Level download
                                        browserScreen = null;
                                        int headerLength = responseStream.readInt();
                                        levelHeader = new byte[headerLength];
                                        responseStream.readFully(levelHeader, 0, headerLength);
                                        int dataLength = responseStream.readInt();
                                        levelData = new byte[dataLength];
                                        responseStream.readFully(levelData, 0, dataLength);
                                        responseStream.readUTF();
                                        continue;
                                    }
                                    // For a browse request a 298 message keeps the page browsable,
                                    // so the user can go back up.
                                    case 298:
                                    {
                                        statusScreen.addItem(2, responseStream.readUTF());
                                        if (requestType == 36866)
                                        {
                                            browserScreen = statusScreen;
                                            statusScreen.rightCommand = parentDirItem;
                                        }
                                        continue;
                                    }
                                    default:
                                        continue;
                                }
                            default:
                                continue;
                        }
                    }
                } catch (Exception e)
                {
                    // Any exception, including the one thrown when abortItem closes the stream,
                    // counts as a failed attempt.
                    requestFailed = true;
                } finally
                {
                    // Everything opened in this attempt is closed; the fields are nulled so
                    // abortItem does not touch closed objects.
                    if (bytesOut != null)
                    {
                        try
                        {
                            bytesOut.close();
                            bytesOut = null;
                        } catch (IOException e)
                        {
                        }
                    }
                    if (dataOut != null)
                    {
                        try
                        {
                            dataOut.close();
                            dataOut = null;
                        } catch (IOException e)
                        {
                        }
                    }
                    if (requestOut != null)
                    {
                        try
                        {
                            requestOut.close();
                            requestOut = null;
                        } catch (IOException e)
                        {
                        }
                    }
                    if (httpConnection != null)
                    {
                        try
                        {
                            httpConnection.close();
                            httpConnection = null;
                        } catch (IOException e)
                        {
                        }
                    }
                    if (responseStream != null)
                    {
                        try
                        {
                            responseStream.close();
                            responseStream = null;
                        } catch (IOException e)
                        {
                        }
                    }
                }
                // Retry failed requests for a few seconds
                if (!aborted && requestFailed && System.currentTimeMillis() - requestStart < 4000L)
                {
                    continue;
                }
                if (levelData != null)
                {
                    // The last path segment names the level, for example "/pack/deep" gives
                    // "deep".
                    levelFileName = currentPath.substring(currentPath.lastIndexOf('/') + 1);
                    // The result line tells whether caching worked; cacheFailed later hides
                    // restart.
                    if (saveLevelRecord(levelFileName, levelHeader, levelData))
                    {
                        cacheFailed = false;
                        statusScreen.addItem(2, strings[53]);
                    } else
                    {
                        cacheFailed = true;
                        statusScreen.addItem(2, strings[52]);
                    }
                    // This item's data is a label, not a level name, which is why a start with
                    // levelData set keeps levelFileName.
                    savedLevelItem = new MenuItem(0, strings[0]);
                    statusScreen.leftCommand = savedLevelItem;
                    statusScreen.rightCommand = null;
                }
                // Token or credential changes are written once, after all attempts.
                if (saveNeeded)
                {
                    saveProgress();
                }
                if (aborted)
                {
                    setScreen(previousScreen);
                    return;
                }
                // After retries run out, an error page offers back or retry; retry resends
                // pendingItem.
                if (requestFailed)
                {
                    MenuScreen errorScreen = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
                    errorScreen.addItem(2, strings[48]);
                    errorScreen.rightCommand = startItem;
                    errorScreen.leftCommand = retryItem;
                    errorScreen.layout();
                    errorScreen.owner = this;
                    setScreen(errorScreen);
                    return;
                }
                statusScreen.owner = this;
                statusScreen.layout();
                // Server pages come before the status page, which the last of them links to.
                if (firstPage != null)
                {
                    setScreen(firstPage);
                    return;
                }
                setScreen(statusScreen);
                return;
            }
        }
        // Application start: load resources
        try
        {
            // Unmasks the property name once; the requests above read the result.
            for (int i = 0; i < propertyKeyChars.length; i++)
            {
                propertyKeyChars[i] = (char) (propertyKeyChars[i] ^ 5);
            }
            String appProperty = midlet.getAppProperty("HiScore");
            if (appProperty != null && appProperty.length() > 0)
            {
                hiscoreUrl = appProperty;
            } else
            {
                hiscoreUrl = "http://scores.example/c.x";
            }
            // "/st" holds the two string tables one after the other.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/st"));
            strings = GMIDlet.readStrings(in);
            scriptMessages = GMIDlet.readStrings(in);
            in.close();
            try
            {
                // The splash image from "/br" shows for about 2 seconds; any failure here skips
                // the splash.
                DataInputStream splashIn = new DataInputStream(getClass().getResourceAsStream("/br"));
                splashData = GMIDlet.loadImage(splashIn, -1);
                splashIn.close();
                // The canvas is made current on first use; if it already is, a repaint shows the
                // splash.
                if (display.getCurrent() != this)
                {
                    display.setCurrent(this);
                } else
                {
                    repaint();
                }
                Thread.sleep(2000L);
                splashData = null;
            } catch (Exception e)
            {
            }
            // The loading page stays up for at least 3 seconds, counted from here.
            splashEnd = System.currentTimeMillis() + 3000L;
            MenuScreen.display = display;
            MenuScreen.canvas = this;
            // The image from "/sp" replaces slot 1 after the first two images from "/l" load, and
            // serves as the loading page logo.
            DataInputStream spriteIn = new DataInputStream(getClass().getResourceAsStream("/sp"));
            splashData = GMIDlet.loadImage(spriteIn, -1);
            spriteIn.close();
            DataInputStream imageIn = new DataInputStream(getClass().getResourceAsStream("/l"));
            short imageCount = imageIn.readShort();
            GMIDlet.initImages(imageCount);
            int i = 0;
            GMIDlet.loadImage(imageIn, i++);
            GMIDlet.loadImage(imageIn, i++);
            GMIDlet.images[1] = splashData;
            splashData = null;
            // Header image 0 sets the top margin of every later page.
            topMargin = GMIDlet.imageHeight(0) + 2;
            // The loading page spans the full height with no top offset, since the header is not
            // drawn while screenState is -1.
            MenuScreen loadingScreen = new MenuScreen(getWidth() - 6, getHeight());
            loadingScreen.topOffset = 0;
            MenuItem logo = new MenuItem(6, new byte[]
                    {
                        1, Graphics.TOP | Graphics.HCENTER
                    });
            loadingScreen.addItem(logo);
            // Spreads the height left below the logo, less 6 pixels, into gaps of a third each.
            logo.gap = (getHeight() - GMIDlet.imageHeight(1) - 6) / 3;
            // Bar data: fill value starting at 0, then 60 and 6.
            progressBar = new MenuItem(7, new byte[]
                    {
                        0, 60, 6
                    });
            progressBar.gap = logo.gap;
            loadingScreen.addItem(progressBar);
            loadingScreen.layout();
            if (display.getCurrent() != this)
            {
                display.setCurrent(this);
            }
            setScreen(loadingScreen);
            try
            {
                Thread.sleep(200L);
            } catch (InterruptedException e)
            {
            }
            // The images still to load share 60 steps, for example 14 images with 2 loaded give 5
            // per image.
            int step = 60 / (imageCount - i);
            while (i < GMIDlet.images.length)
            {
                GMIDlet.loadImage(imageIn, i++);
                ((byte[]) progressBar.data)[0] += step;
                repaint();
                try
                {
                    Thread.sleep(200L);
                } catch (InterruptedException e)
                {
                }
            }
            // After the images, "/l" holds the built-in level count, the menu background layer
            // index and the first level's name, then the settings.
            levelCount = imageIn.readByte();
            backgroundIndex = imageIn.readByte();
            levelFileName = imageIn.readUTF();
            // Screen size and level count must reach the engine here, because recordSize below
            // uses the length of GameEngine.saveData.
            GameEngine.setScreenSize(getWidth(), getHeight(), isDoubleBuffered(), levelCount);
            // Slot: mode, score, level, energy, time and engine state
            recordSize = 19;
            recordSize += GameEngine.saveData.length;
            recordData = new byte[5 * recordSize];
            GMIDlet.readSettings(imageIn);
            imageIn.close();
            MenuScreen.display = display;
            MenuScreen.canvas = this;
            DataInputStream layerIn = new DataInputStream(getClass().getResourceAsStream("/spr"));
            short layerCount = layerIn.readShort();
            Layer.init(layerCount);
            // The layers share 30 more steps, for example 3 layers add 10 each.
            int layerStep = 30 / layerCount;
            for (int j = 0; j < layerCount; j++)
            {
                Layer.layers[j].load(layerIn);
                ((byte[]) progressBar.data)[0] += layerStep;
                repaint();
            }
            layerIn.close();
        } catch (IOException e)
        {
        }
        ((byte[]) progressBar.data)[0] = 90;
        freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        DataInputStream in = null;
        RecordStore store = null;
        // Any failure opening or reading store "s" deletes it, so the next save creates a new one.
        boolean invalidStore = false;
        try
        {
            // With false as the flag, a missing store throws instead of being created.
            store = RecordStore.openRecordStore("s", false);
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } catch (Exception e)
        {
            invalidStore = true;
        } finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                } catch (RecordStoreException e)
                {
                }
            }
            if (invalidStore)
            {
                try
                {
                    RecordStore.deleteRecordStore("s");
                } catch (RecordStoreException e)
                {
                }
            }
        }
        highScores = new long[5];
        highScoreNames = new String[5];
        // When no record was read, in is null and the first read throws; the catch then starts an
        // empty score table.
        try
        {
            GMIDlet.options = in.readByte();
            playerName = in.readUTF();
            password = in.readUTF();
            accountSaved = in.readBoolean();
            sessionToken = in.readUTF();
            // The key bytes and the backward walk with the same m and n steps undo the scrambling
            // done by saveProgress.
            byte m = in.readByte();
            byte n = in.readByte();
            for (int i = recordData.length - 1; i >= 0; i--)
            {
                recordData[i] = (byte) decodeByte(m, n, in.readByte());
                m++;
                n = (byte) ((n + 1) % 8);
            }
            for (int i = 0; i < 5; i++)
            {
                highScores[i] = in.readLong();
                highScoreNames[i] = in.readUTF();
            }
        } catch (Exception e)
        {
            for (int i = 0; i < 5; i++)
            {
                highScores[i] = 0L;
                highScoreNames[i] = null;
            }
        } finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                }
            }
        }
        ((byte[]) progressBar.data)[0] = 95;
        repaint();
        Layer.viewWidth = getWidth();
        Layer.viewHeight = getHeight();
        // The layer chosen by the index from "/l" becomes the shared menu background.
        MenuScreen.background = Layer.layers[backgroundIndex];
        MenuScreen.background.reset();
        MenuScreen.background.setActive(true);
        MenuScreen.background.update();
        MenuScreen.background.frame = -1;
        mainMenuScreen = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
        mainMenuScreen.compact = true;
        // The built-in game item's data is the first level's name, copied into levelFileName when
        // a built-in game starts.
        newGameItem = new MenuItem(0, levelFileName);
        playItem = new MenuItem(0, strings[4]);
        loadItem = new MenuItem(0, strings[31]);
        saveItem = new MenuItem(0, strings[32]);
        gameMenuItem = new MenuItem(0, strings[39]);
        optionsItem = new MenuItem(0, strings[40]);
        startItem = new MenuItem(0, strings[15]);
        scoresItem = new MenuItem(0, strings[9]);
        topScoresItem = new MenuItem(0, strings[41]);
        moreScoresItem = new MenuItem(0, strings[21]);
        sendScoreItem = new MenuItem(0, strings[42]);
        retryLoginItem = new MenuItem(0, strings[43]);
        nameEntryItem = new MenuItem(0, strings[27]);
        rankItem = new MenuItem(0, strings[44]);
        storyItem = new MenuItem(0, strings[7]);
        connectItem = new MenuItem(0, strings[21]);
        parentDirItem = new MenuItem(0, strings[15]);
        selectItem = new MenuItem(0, strings[0]);
        settingsItem = new MenuItem(0, strings[3]);
        helpItem = new MenuItem(0, strings[7]);
        aboutItem = new MenuItem(0, strings[8]);
        exitItem = new MenuItem(0, strings[1]);
        abortItem = new MenuItem(0, strings[45]);
        retryItem = new MenuItem(0, strings[43]);
        mainMenuScreen.addItem(playItem);
        mainMenuScreen.addItem(loadItem);
        mainMenuScreen.addItem(gameMenuItem);
        mainMenuScreen.addItem(settingsItem);
        mainMenuScreen.addItem(helpItem);
        mainMenuScreen.addItem(aboutItem);
        mainMenuScreen.addItem(exitItem);
        mainMenuScreen.layout();
        mainMenuScreen.owner = this;
        resumeItem = new MenuItem(0, strings[28]);
        continueItem = new MenuItem(0, strings[6]);
        // Items of type 5 carry an Object[] of label and target screen; findReturnScreen reads
        // index 1 of such arrays.
        mainMenuItem = new MenuItem(5, new Object[]
                {
                    strings[2], mainMenuScreen
                });
        menuCommand = new MenuItem(5, new Object[]
                {
                    strings[15], mainMenuScreen
                });
        restartItem = new MenuItem(0, strings[5]);
        quitItem = new MenuItem(0, strings[14]);
        // The pause menu's restart entry may be removed or put back at index 1 by level starts.
        pauseMenuScreen = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
        pauseMenuScreen.compact = true;
        pauseMenuScreen.addItem(restartItem);
        pauseMenuScreen.addItem(settingsItem);
        pauseMenuScreen.addItem(helpItem);
        pauseMenuScreen.addItem(quitItem);
        pauseMenuScreen.rightCommand = resumeItem;
        pauseMenuScreen.compact = true;
        pauseMenuScreen.layout();
        pauseMenuScreen.owner = this;
        GMIDlet.playMusic(0);
        ((byte[]) progressBar.data)[0] = 97;
        repaint();
        // Both toggles share the two labels; value 0 shows strings[25] and means the option is
        // set.
        String[] onOff =
        {
            strings[25], strings[26]
        };
        soundItem = new MenuItem(0, onOff);
        musicItem = new MenuItem(0, onOff);
        effectsItem = new MenuItem(0, onOff);
        vibrationItem = new MenuItem(0, onOff);
        ((byte[]) progressBar.data)[0] = 100;
        repaint();
        // Waits out what remains of the 3 seconds counted from splashEnd.
        long remaining = splashEnd - System.currentTimeMillis();
        if (remaining > 0L)
        {
            try
            {
                Thread.sleep(remaining);
            } catch (InterruptedException e)
            {
            }
        }
        // The logo image is dropped once the loading page is gone, and menu mode begins.
        GMIDlet.images[1] = null;
        screenState = 2;
        setScreen(mainMenuScreen);
        GMIDlet.loadComplete();
    }

    /**
     * Inserts by carrying the displaced entry downwards: with [50,40,30,20,10] a new 35 takes
     * place 2, and 30, 20 move down, so the table becomes [50,40,35,30,20] and 2 is returned.
     */
    public final int insertHighScore(long score)
    {
        int newIndex = Integer.MAX_VALUE;
        // Only a positive score that beats the last entry, or meets an empty last place, can enter
        // the table.
        if (score > 0 && (score > highScores[4] || highScores[4] == 0))
        {
            // New highscore, update scores
            String highName = playerName;
            for (int i = 0; i < 5; i++)
            {
                // A score equal to an entry goes below it, because the comparison is strict.
                if (score > highScores[i])
                {
                    long t = highScores[i];
                    highScores[i] = score;
                    score = t;
                    String tn = highScoreNames[i];
                    highScoreNames[i] = highName;
                    highName = tn;
                    // The first place taken is the new entry's rank; later swaps only move older
                    // entries down.
                    newIndex = Math.min(i, newIndex);
                }
            }
        }
        return newIndex == Integer.MAX_VALUE ? -1 : newIndex;
    }

    /**
     * newIndex -1 builds the browsing view, which highlights the player's own entries; any other
     * value highlights only that new entry in white.
     */
    public final MenuScreen buildScoresScreen(int newIndex)
    {
        boolean browsing = newIndex == -1;
        MenuScreen menuScreen = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
        if (highScores[0] == 0)
        {
            menuScreen.addItem(1, strings[46]);
        } else
        {
            for (int i = 0; i < 5; i++)
            {
                // The table is sorted, so the first zero marks the end of the used places.
                if (highScores[i] == 0)
                {
                    break;
                }
                String name = highScoreNames[i];
                int color = 0xd3d3d3;
                if (i == newIndex)
                {
                    color = browsing ? 0xdddda0 : 0xffffff;
                } else if (browsing && playerName.length() > 0 && playerName.equals(highScoreNames[i]))
                {
                    // Other scores of this player
                    color = 0xdddda0;
                }
                String s = (i + 1) + ": " + (name != null ? name : "") + " " + GameScreen.formatLong(highScores[i]);
                // Long entries wrap over several lines, and each line gets the entry's colour.
                String[] lines = MenuScreen.wrapText(s, menuScreen.textWidth, MenuScreen.font);
                for (int k = 0; k < lines.length; k++)
                {
                    MenuItem item = menuScreen.addItem(1, lines[k]);
                    item.color = color;
                }
            }
        }
        menuScreen.rightCommand = MenuScreen.backCommand;
        menuScreen.layout();
        menuScreen.owner = this;
        return menuScreen;
    }

    /**
     * Lists the five slots from recordData; in load mode empty slots are added as type 1 items, in
     * save mode every slot is type 0.
     */
    public final MenuScreen buildSlotList(boolean load)
    {
        MenuScreen page = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
        page.compact = true;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData));
        try
        {
            for (int i = 0; i < 5; i++)
            {
                // Skips the mode byte; a used slot then shows its level byte and score, an empty
                // one skips the level byte.
                in.skipBytes(1);
                long score = in.readLong();
                if (score == 0)
                {
                    in.skipBytes(1);
                    page.addItem(new MenuItem(load ? 1 : 0, i + ": " + strings[33]));
                } else
                {
                    page.addItem(new MenuItem(0, i + ": l" + in.readByte() + " " + score));
                }
                in.skipBytes(9); // Energy and start time
                // Skipping the engine state too puts the stream at the next slot, recordSize bytes
                // later.
                in.skipBytes(GameEngine.saveData.length);
            }
        } catch (IOException ex)
        {
        }
        page.rightCommand = MenuScreen.backCommand;
        page.layout();
        page.owner = this;
        return page;
    }

    public final void keyPressed(int keyCode)
    {
        if (screenState == 1)
        {
            // Key code -6 pauses; the pause menu's layout is redone because its items may have
            // changed since it was last shown.
            if (keyCode == -6)
            {
                // Pause
                gameView.pause();
                pauseMenuScreen.layout();
                setScreen(pauseMenuScreen);
                screenState = 2;
                Thread.yield();
            } else
            {
                // Other keys during play are queued for the engine to process.
                gameView.queueKey(keyCode);
            }
        } else if (currentScreen != null)
        {
            currentScreen.handleKey(keyCode);
        }
    }

    /**
     * Matches the chosen item by identity in three successive if chains, so a match in an earlier
     * chain does not stop the later chains from being tested.
     */
    public final void onItemSelected(MenuItem command, MenuScreen menuScreen)
    {
        if (command == null)
        {
            return;
        }
        if (command == playItem)
        {
            // The level chooser offers the built-in game, the cached level when store "Level" has
            // one, and server browsing from the root.
            currentPath = "/";
            MenuScreen homeScreen = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
            homeScreen.addItem(newGameItem);
            // This local shadows the levelData field and holds the cached level's name and header.
            Object[] levelData = loadSavedLevel();
            if (levelData != null)
            {
                savedLevelItem = new MenuItem(0, (String) levelData[0]);
                homeScreen.addItem(savedLevelItem);
            }
            homeScreen.addItem(connectItem);
            homeScreen.rightCommand = menuCommand;
            homeScreen.layout();
            homeScreen.compact = true;
            homeScreen.owner = this;
            setScreen(homeScreen);
        } else if (command == newGameItem || command == continueItem
                || command == restartItem
                || command == savedLevelItem)
        {
            // Start a level; reset progress when starting from the first level
            if (command == newGameItem || command == savedLevelItem)
            {
                playCount = 0;
                lastEnergy = -1;
                lastScore = 0;
            }
            // Cached, downloaded and restarted downloaded levels run in mode 2; everything else
            // runs the built-in levels in mode 1.
            if (command == savedLevelItem || command == restartItem && savedLevelMode)
            {
                savedLevelMode = true;
                // Only the saved level's item carries its name; a download or a restart keeps it
                if (command == savedLevelItem && levelData == null)
                {
                    levelFileName = (String) command.data;
                }
                gameMode = 2;
            } else
            {
                savedLevelMode = false;
                levelFileName = (String) newGameItem.data;
                gameMode = 1;
            }
            // The session clock restarts on a new game or a restart of the first level.
            if (command == newGameItem || (command == restartItem && playCount == 0))
            {
                // Reset real time counter
                savedTime = System.currentTimeMillis();
            }
            if (gameView != null)
            {
                gameView.stop();
                gameView = null;
            }

            gameView = new GameEngine(this);
            // The loading page reuses the shared progress bar, and createMenuScreen resets its
            // fill to 0.
            setScreen(createMenuScreen(progressBar));

            // Restart is put back at index 1 of the pause menu if an earlier cache failure had
            // removed it.
            if (!pauseMenuScreen.items.contains(restartItem))
            {
                pauseMenuScreen.items.insertElementAt(restartItem, 1);
                restartItem.screen = pauseMenuScreen;
                pauseMenuScreen.selectedIndex = 0;
                pauseMenuScreen.layout();
            }
            DataInputStream in = null;
            if (savedLevelMode)
            {
                if (cacheFailed)
                {
                    // Level could not be cached: it cannot be replayed from the menu
                    pauseMenuScreen.items.removeElement(restartItem);
                    pauseMenuScreen.selectedIndex = 0;
                    pauseMenuScreen.layout();
                }
                // A fresh download is read from memory, otherwise record 2 of store "Level";
                // built-in levels come from the resource named by playCount.
                if (levelData != null)
                {
                    in = new DataInputStream(new ByteArrayInputStream(levelData));
                } else
                {
                    in = openLevelRecord();
                }
            } else
            {
                in = new DataInputStream(getClass().getResourceAsStream("/" + playCount));
            }
            // Clearing the download makes later restarts read the cached copy.
            levelData = null;
            gameView.start(in, levelFileName, playCount);
        } else if (command == resumeItem)
        {
            // A null screen hands the canvas back to the running game.
            setScreen(null);
        } else if (command == aboutItem)
        {
            showTextScreen("ab");
        } else if (command == helpItem)
        {
            showTextScreen("he");
        } else if (command == optionsItem)
        {
            // Confirm reset of the high scores
            MenuScreen confirmScreen = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
            confirmScreen.addItem(2, strings[49]);
            if (resetItem == null)
            {
                resetItem = new MenuItem(0, strings[35]);
            }
            confirmScreen.leftCommand = resetItem;
            confirmScreen.rightCommand = new MenuItem(5, new Object[]
                    {
                        strings[36], menuScreen
                    });
            confirmScreen.owner = this;
            confirmScreen.layout();
            setScreen(confirmScreen);
        } else if (command == resetItem)
        {
            // Fresh arrays empty the table; it is saved at once, and the page goes back to its
            // parent.
            highScores = new long[5];
            highScoreNames = new String[5];
            currentScore = 0L;
            saveProgress();
            setScreen(menuScreen.parent);
        }
        if (command == storyItem)
        {
            // Story screen
            showTextScreen("hh");
        } else if (command == scoresItem)
        {
            // Local HS page
            setScreen(buildScoresScreen(-1));
        } else if (command == startItem)
        {
            continueScreen = null;
            // Goes back unless the previous menu offered sending a score that is now 0, as after a
            // login by a different player; then the game menu is rebuilt with the entry disabled.
            if (currentScore > 0 || !previousScreen.items.contains(sendScoreItem))
            {
                setScreen(previousScreen);
            } else
            {
                // Rebuild the menu without the score item
                onItemSelected(gameMenuItem, menuScreen);
            }
        } else if (command == gameMenuItem)
        {
            MenuScreen gameMenuScreen = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
            gameMenuScreen.compact = true;
            gameMenuScreen.addItem(scoresItem);
            gameMenuScreen.addItem(topScoresItem);
            // Without a score a disabled type 1 item with the same label stands in for the send
            // entry.
            if (currentScore > 0)
            {
                gameMenuScreen.addItem(sendScoreItem);
            } else
            {
                gameMenuScreen.addItem(new MenuItem(1, strings[42]));
            }
            gameMenuScreen.addItem(rankItem);
            gameMenuScreen.addItem(nameEntryItem);
            gameMenuScreen.addItem(optionsItem);
            gameMenuScreen.addItem(storyItem);
            gameMenuScreen.rightCommand = menuCommand;
            gameMenuScreen.owner = this;
            gameMenuScreen.layout();
            previousScreen = gameMenuScreen;
            setScreen(gameMenuScreen);
        } else if (command == topScoresItem || command == moreScoresItem)
        {
            // Top scores start at page 0 and each "more" asks for the next page of 5; the request
            // runs on a new thread while an abortable loading page shows.
            pendingItem = command;
            if (command == topScoresItem)
            {
                scorePage = 0;
            } else
            {
                scorePage++;
            }
            MenuScreen loadMenu = createMenuScreen(null);
            loadMenu.rightCommand = abortItem;
            loadMenu.owner = this;
            setScreen(loadMenu);
            requestType = 81922;
            slotIndex = scorePage;
            slotCount = 5;
            new Thread(this).start();
        } else if (command == uploadItem || command == uploadButton)
        {
            pendingItem = command;
            // Logins of server-issued accounts use type 257, other logins type 1, and the code
            // form's button type 4097.
            if (command == uploadItem)
            {
                if (accountSaved)
                {
                    requestType = 257;
                } else
                {
                    requestType = 1;
                }
            } else
            {
                requestType = 4097;
            }
            // The return screen is found before the loading page replaces the form.
            findReturnScreen(menuScreen);
            MenuScreen loadMenu = createMenuScreen(null);
            loadMenu.rightCommand = abortItem;
            loadMenu.owner = this;
            setScreen(loadMenu);
            new Thread(this).start();
        } else if (command == sendScoreItem || command == rankItem)
        {
            pendingItem = command;
            if (command == sendScoreItem)
            {
                requestType = 73729;
            } else
            {
                // A rank query asks for one entry starting at index 0; a score upload reuses
                // whatever slotIndex and slotCount hold.
                requestType = 81921;
                slotIndex = 0;
                slotCount = 1;
            }
            MenuScreen screen = createMenuScreen(null);
            screen.rightCommand = abortItem;
            screen.owner = this;
            setScreen(screen);
            new Thread(this).start();
        } else if (command == nameEntryItem || command == retryLoginItem)
        {
            // Login form
            MenuScreen screen = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
            screen.compact = true;
            screen.addItem(1, strings[20]);
            // A known player's name is prefilled; the password only when the player typed it.
            if (playerName.length() > 0)
            {
                nameBuffer.delete(0, nameBuffer.length());
                nameBuffer.insert(0, playerName);
                passwordBuffer.delete(0, passwordBuffer.length());
                if (!accountSaved)
                {
                    passwordBuffer.insert(0, password);
                }
            }
            screen.addItem(3, nameBuffer);
            screen.addItem(1, strings[50]);
            screen.addItem(3, passwordBuffer).inputMode = 2;
            uploadItem = new MenuItem(0, strings[47]);
            screen.addItem(uploadItem);
            findReturnScreen(menuScreen);
            // Cancel returns to the form's origin, otherwise to the status page, otherwise through
            // startItem.
            if (lastListScreen != null)
            {
                screen.rightCommand = new MenuItem(5, new Object[]
                        {
                            strings[45], lastListScreen
                        });
            } else if (continueScreen != null)
            {
                screen.rightCommand = new MenuItem(5, new Object[]
                        {
                            strings[45], continueScreen
                        });
            } else
            {
                screen.rightCommand = startItem;
            }
            screen.owner = this;
            screen.layout();
            setScreen(screen);
        } else if (command == retryItem)
        {
            onItemSelected(pendingItem, menuScreen);
        } else if (command == abortItem)
        {
            // The flag is set before closing the stream and connection, so the request thread's
            // blocked read fails and the thread sees the abort.
            aborted = true;
            if (responseStream != null)
            {
                try
                {
                    responseStream.close();
                    responseStream = null;
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (httpConnection != null)
            {
                try
                {
                    httpConnection.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // The abort command is removed so it cannot be pressed twice on the same page.
            if (currentScreen.rightCommand == abortItem)
            {
                currentScreen.rightCommand = null;
                repaint();
            }
        } else if (command == connectItem)
        {
            // Browse levels on the server
            pendingItem = command;
            // Browsing returns to the main menu on abort and requests the listing of currentPath.
            previousScreen = mainMenuScreen;
            requestType = 36866;
            MenuScreen loadMenu = createMenuScreen(null);
            loadMenu.rightCommand = abortItem;
            loadMenu.owner = this;
            setScreen(loadMenu);
            new Thread(this).start();
        } else if (command == selectItem)
        {
            MenuScreen questionPage = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
            int choiceIndex = choiceItem.getValue();
            // Fill the template placeholders with the selected choice
            int star = formTemplate.indexOf("*");
            String text = formTemplate.substring(0, star) + choicePrefixes[choiceIndex] + formTemplate.substring(star + 1);
            int dollar = text.indexOf("$");
            formTemplate = text.substring(0, dollar) + choiceSuffixes[choiceIndex] + text.substring(dollar + 1);
            questionPage.addItem(2, formTemplate);
            questionPage.rightCommand = menuCommand;
            questionPage.layout();
            setScreen(questionPage);
            choicePrefixes = null;
            choiceSuffixes = null;
            choiceItem = null;
        } else if (browserScreen != null && menuScreen == browserScreen)
        {
            // At the root, going up leaves the browser for the level chooser; otherwise the last
            // segment is cut, "/a/b" to "/a" and "/a" to "/", and the listing is fetched again.
            if (command == parentDirItem)
            {
                if (currentPath.equals("/"))
                {
                    // Exit browser
                    browserScreen = null;
                    onItemSelected(playItem, menuScreen);
                } else
                {
                    int i = currentPath.lastIndexOf('/');
                    currentPath = i > 0 ? currentPath.substring(0, i) : "/";
                    onItemSelected(connectItem, menuScreen);
                }
            } else if (command != null) // Item selected
            {
                // The entry name is appended after a slash, "/" plus "x" giving "/x" and "/a" plus
                // "x" giving "/a/x", and the new path is requested.
                String name = (String) command.data;
                if (!currentPath.endsWith("/"))
                {
                    currentPath = currentPath + "/";
                }
                currentPath += name;
                onItemSelected(connectItem, menuScreen);
            }
        }
        if (command == exitItem)
        {
            midlet.exit();
        } else if (command == quitItem)
        {
            // Quitting drops the engine so the next start builds a new one.
            gameView.stop();
            gameView = null;
            setScreen(mainMenuScreen);
        } else if (command == settingsItem)
        {
            MenuScreen optionsScreen = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
            optionsScreen.compact = true;
            optionsScreen.addItem(1, strings[51]);
            // Value 0 means the flag is set; the flags are bits 16, 1, 4 and 8 of the options
            // byte.
            vibrationItem.setValue(GMIDlet.isOptionSet(16) ? 0 : 1);
            optionsScreen.addItem(vibrationItem);
            optionsScreen.addItem(1, strings[22]);
            soundItem.setValue(GMIDlet.isOptionSet(1) ? 0 : 1);
            optionsScreen.addItem(soundItem);
            optionsScreen.addItem(1, strings[23]);
            musicItem.setValue(GMIDlet.isOptionSet(4) ? 0 : 1);
            optionsScreen.addItem(musicItem);
            effectsItem.setValue(GMIDlet.isOptionSet(8) ? 0 : 1);
            optionsScreen.addItem(1, strings[24]);
            optionsScreen.addItem(effectsItem);
            confirmItem = new MenuItem(0, strings[15]);
            optionsScreen.rightCommand = confirmItem;
            optionsScreen.owner = this;
            optionsScreen.layout();
            setScreen(optionsScreen);
        } else if (command == soundItem)
        {
            // Toggles change the option bits at once, and confirm persists them through
            // saveProgress.
            GMIDlet.setOption(1, soundItem.getValue() == 0);
        } else if (command == musicItem)
        {
            GMIDlet.setOption(4, musicItem.getValue() == 0);
        } else if (command == effectsItem)
        {
            GMIDlet.setOption(8, effectsItem.getValue() == 0);
        } else if (command == vibrationItem)
        {
            GMIDlet.setOption(16, vibrationItem.getValue() == 0);
        } else if (command == confirmItem)
        {
            confirmItem = null;
            // The options byte is the first field of the saved record, so this save keeps the
            // settings.
            saveProgress();
            setScreen(menuScreen.parent);
        } else if (command == loadItem)
        {
            loadScreen = buildSlotList(true);
            setScreen(loadScreen);
        } else if (command == saveItem)
        {
            saveScreen = buildSlotList(false);
            setScreen(saveScreen);
        } else if (loadScreen != null && menuScreen == loadScreen)
        {
            if (command != null)
            {
                // Reads the chosen slot, selectedIndex * recordSize bytes into recordData, into
                // the session fields and the engine state, then starts the level as a continue.
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(recordData, menuScreen.selectedIndex * recordSize, recordSize));
                // Read saved game data
                try
                {
                    gameMode = in.readByte();
                    if (gameMode != 1)
                    {
                        savedLevelMode = true;
                    }
                    lastScore = in.readLong();
                    playCount = in.readByte();
                    lastEnergy = in.readByte();
                    savedTime = in.readLong();
                    in.readFully(GameEngine.saveData);
                } catch (IOException ex)
                {
                }
                onItemSelected(continueItem, menuScreen);
            }
        } else if (saveScreen != null && menuScreen == saveScreen && command != null)
        {
            // Writes the same 19-byte header and engine state that the load branch reads, copying
            // exactly recordSize bytes into the chosen slot.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            try
            {
                out.writeByte(gameMode);
                out.writeLong(lastScore);
                out.writeByte(playCount);
                out.writeByte(lastEnergy);
                out.writeLong(savedTime);
                out.write(GameEngine.saveData);
                out.close();
                // Copy stream to slot
                System.arraycopy(bout.toByteArray(), 0, recordData, menuScreen.selectedIndex * recordSize, recordSize);
            } catch (IOException ex)
            {
            }
            saveProgress();
            // After saving, the game-over page offers only the way back to the main menu.
            menuScreen.parent.rightCommand = mainMenuItem;
            setScreen(menuScreen.parent);
        }
    }

    /**
     * Takes the target screen from the left command's Object[] data, falling back to the right
     * command's, and ignores commands of other shapes; the screen held in previousScreen takes
     * priority.
     */
    private void findReturnScreen(MenuScreen menuScreen)
    {
        lastListScreen = null;
        try
        {
            lastListScreen = (MenuScreen) ((Object[]) menuScreen.leftCommand.data)[1];
        } catch (Exception e)
        {
            try
            {
                lastListScreen = (MenuScreen) ((Object[]) menuScreen.rightCommand.data)[1];
            } catch (Exception ex)
            {
            }
        }
        if (menuScreen == previousScreen)
        {
            lastListScreen = previousScreen;
        }
    }

    /**
     * Builds a loading page with a label and a progress bar; without a bar argument a new 4-byte
     * bar is made and the page is compact.
     */
    private final MenuScreen createMenuScreen(MenuItem bar)
    {
        MenuScreen page = new MenuScreen(getWidth() - 6, getHeight() - topMargin);
        MenuItem label = new MenuItem(1, strings[10]);
        page.addItem(label);
        if (bar == null)
        {
            bar = new MenuItem(7, new byte[]
                    {
                0, 60, 6, 10
            });
            page.compact = true;
        }
        // Divide unused vertical space by its gaps
        label.gap = (page.areaHeight - page.topOffset - label.gap - label.getHeight() - bar.gap - bar.getHeight()) / 3;
        bar.gap = label.gap;
        page.addItem(bar);
        ((byte[]) bar.data)[0] = 0;
        page.owner = this;
        page.layout();
        return page;
    }

    /**
     * Maps the negative key codes and the keypad digits to the same game actions: -5, -10 and 5
     * give 5; -3 and 4 give 1; -4 and 6 give 2; -1 and 2 give 3; -2 and 8 give 4; unknown keys
     * give 0.
     */
    public static final int gameActionFor(int keyCode)
    {
        switch (keyCode)
        {
            case -10:
            case -5:
            case KEY_NUM5:
                return 5;
            case -4:
            case KEY_NUM6:
                return 2;
            case -3:
            case KEY_NUM4:
                return 1;
            case -2:
            case KEY_NUM8:
                return 4;
            case -1:
            case KEY_NUM2:
                return 3;
            case KEY_POUND:
                return 10;
            case KEY_STAR:
                return 11;
            case KEY_NUM0:
                return 12;
            case KEY_NUM1:
                return 6;
            case KEY_NUM3:
                return 7;
            case KEY_NUM7:
                return 8;
            case KEY_NUM9:
                return 9;
            default:
                return 0;
        }
    }

    public final void setScreen(MenuScreen newScreen)
    {
        // Only one level of back history is kept: the old page loses its parent and becomes the
        // new page's parent.
        if (currentScreen != null && currentScreen.parent != null)
        {
            currentScreen.parent = null;
        }
        // The return target is forgotten once it is shown.
        if (lastListScreen == newScreen)
        {
            lastListScreen = null;
        }
        if (newScreen != null)
        {
            newScreen.parent = currentScreen;
            currentScreen = newScreen;
            currentScreen.reset();
            Layer.viewWidth = this.getWidth();
            Layer.viewHeight = this.getHeight();
            // Leaving the load list forgets it, so later selections are not taken as slot loads.
            if (newScreen != loadScreen)
            {
                loadScreen = null;
            } else if (newScreen != saveScreen)
            {
                saveScreen = null;
            }
            repaint();
        } else
        {
            // Back to the game view
            MenuScreen.activeLayer = null;
            // A null screen returns to the game: the engine's viewport is restored and showNotify
            // resumes play.
            screenState = 1;
            Layer.viewWidth = GameEngine.screenWidth;
            Layer.viewHeight = GameEngine.screenHeight;
            showNotify();
        }
    }

    /** Xors a byte with the key and rotates it right. */
    public static final int encodeByte(int baseValue, int roll, int value)
    {
        // Example: value 0x41, base 5, roll 3 gives x = 0x44, and rotating right by 3 yields 0x88;
        // a roll of 0 leaves only the XOR.
        int x = value ^ baseValue;
        return 0xff & ((0xff & x) >> roll | x << 8 - roll);
    }

    /** Reverses encodeByte. */
    public static final int decodeByte(int baseValue, int roll, int value)
    {
        // Example: value 0x88, roll 3 rotates left to 0x44, and XOR with 5 gives 0x41; Java binds
        // & before ^, so the masking happens before the XOR.
        return 0xff & ((0xff & value) >> 8 - roll | value << roll) ^ baseValue;
    }

    /**
     * Replaces store "Level" with record 1 holding the path, a short header length and the header,
     * and record 2 holding the level data; it returns false and deletes the store when either
     * record cannot be added.
     */
    private static final boolean saveLevelRecord(String path, byte[] header, byte[] data)
    {
        ByteArrayOutputStream bytesOut;
        DataOutputStream out;
        byte[] fileHeader;
        RecordStore store;
        store = null;
        try
        {
            // Delete previous version
            RecordStore.deleteRecordStore("Level");
        } catch (RecordStoreException ex)
        {
        }
        bytesOut = null;
        out = null;
        fileHeader = null;
        try
        {
            bytesOut = new ByteArrayOutputStream();
            out = new DataOutputStream(bytesOut);
            out.writeUTF(path);
            // Level name followed by the level header
            out.writeShort(header.length);
            out.write(header, 0, header.length);
            fileHeader = bytesOut.toByteArray();
        } catch (Exception e)
        {
        } finally
        {
            try
            {
                if (bytesOut != null)
                {
                    bytesOut.close();
                    bytesOut = null;
                }
            } catch (IOException ex1)
            {
            }
            try
            {
                if (out != null)
                {
                    out.close();
                    out = null;
                }
            } catch (IOException ex1)
            {
            }
        }
        try
        {
            store = RecordStore.openRecordStore("Level", true);
            // Both records are written only when the free space exceeds their total size by more
            // than 256 bytes.
            if (store.getSizeAvailable() > fileHeader.length + data.length + 256)
            {
                // Add header record
                store.addRecord(fileHeader, 0, fileHeader.length);
                // Add level data record
                store.addRecord(data, 0, data.length);
                return true;
            }
        } catch (RecordStoreException ex)
        {
        } finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                    store = null;
                } catch (RecordStoreException ex)
                {
                }
            }
        }
        // Deleting the store here removes any record added before the failure, so the store never
        // holds a header without data.
        try
        {  // Undo previous add operations
            RecordStore.deleteRecordStore("Level");
        } catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Reads the name and header of the cached level.
     * @return name and header bytes, or null.
     */
    public static final Object[] loadSavedLevel()
    {
        // Reads record 1 of store "Level" back into the name and header written by
        // saveLevelRecord; a missing store or bad record gives null.
        RecordStore store = null;
        byte[] saved = null;
        try
        {
            store = RecordStore.openRecordStore("Level", false);
            saved = store.getRecord(1);
        } catch (Exception e)
        {
        } finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                } catch (RecordStoreException ex)
                {
                }
            }
        }
        if (saved != null)
        {
            DataInputStream in = null;
            try
            {
                in = new DataInputStream(new ByteArrayInputStream(saved));
                String name = in.readUTF();
                short length = in.readShort();
                byte[] data = new byte[length];
                in.read(data, 0, length);
                return new Object[]
                        {
                            name, data
                        };
            } catch (Exception e)
            {
            } finally
            {
                try
                {
                    if (in != null)
                    {
                        in.close();
                    }
                } catch (Exception ex)
                {
                }
            }
        }
        return null;
    }

    /**
     * Opens record 2 of store "Level", the level data, as a stream; a missing store or record
     * gives null, and the store is closed either way.
     */
    public static final DataInputStream openLevelRecord()
    {
        RecordStore store = null;
        boolean opened = false;
        try
        {
            store = RecordStore.openRecordStore("Level", false);
            opened = true;
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
        } catch (Exception ex)
        {
            return null;
        } finally
        {
            if (opened)
            {
                try
                {
                    store.closeRecordStore();
                } catch (RecordStoreException ex)
                {
                }
            }
        }
    }
}
