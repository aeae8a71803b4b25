/*
 * Handles the reply to a configuration request for the client loader. describeResponse hands each
 * response to handleResponse. On error, handleResponse drops the game menu and shows the notice
 * window. Otherwise it takes the first profile, restores a timestamp and the tutorial flag from
 * cookies, stores the shop items, and routes a ConfigLoadTask either through setCredentials or
 * straight to perform. getNote builds that notice window along with placeholder highscores,
 * starter shop items and default map metadata, then asks AssetLoader to load assets for an empty
 * game state. Both methods share state through the outer ProfileCallback's loader, and the error
 * branch expects getNote to have already set loader.noticeWindow.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.HouseType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.command.ConfigurationGetRequest;
import privabex.engine.client.domain.message.command.ConfigurationGetResponse;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.progress.HomeScreen;
import privabex.engine.client.tasks.FramedWindow;

/**
 * Request handler typed to a ConfigurationGetResponse and its ConfigurationGetRequest. All side
 * effects land on outer.loader, cookies, AssetLoader and the log, and each method returns a short
 * status string.
 */
class ConfigurationLoadCallback extends RequestHandler<ConfigurationGetResponse, ConfigurationGetRequest> {
    /**
     * Gives access to the shared loader state (tutorialDone, noticeWindow, gameMenu, homeScreen,
     * shopItems, lastUpdateTime and the credentials) that both methods read and write.
     */
    final ProfileCallback outer;
    /**
     * Profile passed in at construction. handleResponse declares a local of the same name, so
     * inside that method the response's profile is used, not this field.
     */
    final Profile profile;

    /**
     * The command and alreadyLocked flag go straight to RequestHandler. Only the outer callback
     * and the profile are kept here.
     */
    ConfigurationLoadCallback(ProfileCallback outer, ConfigurationGetRequest command, boolean alreadyLocked,
            Profile profile) {
        super(command, alreadyLocked);
        this.outer = outer;
        this.profile = profile;
    }

    /**
     * Always passes error=false, so calls arriving here take the success path of handleResponse
     * and never reach the error branch.
     */
    @Override
    public String describeResponse(final ConfigurationGetResponse response) {
        return handleResponse(response, false);
    }

    /**
     * Builds a framed notice window and stores it on the loader without showing it. It then
     * prepares placeholder data (five empty highscores, starter shop items, map metadata at
     * origin) and starts an asset load whose listener receives that data. The returned string is a
     * fixed status line.
     */
    @Override
    public String getNote() {
        // Debug line whose fixed prefix gets an extra fixed suffix only when the loader's
        // tutorialDone flag is set.
        Log.debug(new String(new char[]{(char) (int) Math.abs(67L), 'l', (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F), 't', (char) Math.abs(32),
                (char) (int) Math.abs(105.0), (char) Math.abs(115), ' ', (char) (int) Math.abs(111.0), 'f',
                (char) (int) Math.abs(102L), 'l', (char) Math.abs(105), 'n', (char) (int) Math.abs(101L)})
                + (outer.loader.tutorialDone
                ? new String(new char[]{(char) (int) Math.abs(32L), '(', 'r', 'e', (char) (int) Math.abs(118.0), 'i',
                (char) (int) Math.abs(101.0F), (char) Math.abs(119), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(109L), (char) (int) Math.abs(111L), (char) (int) Math.abs(100.0),
                (char) Math.abs(101), (char) (int) Math.abs(41.0)}) : ""));
        // The notice text and its image path are chosen together by tutorialDone, so each state
        // gets its own matching pair. Both variables are always assigned before the layout uses
        // them.
        String message;
        String image;
        if(outer.loader.tutorialDone) {
            message = new String(new char[]{'P', 'e', (char) (int) Math.abs(110L), (char) Math.abs(100),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(115L), 'e', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(118L),
                    (char) Math.abs(101), 'r', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117.0F),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(97.0F), 't',
                    (char) (int) Math.abs(101.0F), '.', (char) (int) Math.abs(32L), (char) (int) Math.abs(60.0),
                    (char) (int) Math.abs(98.0F), (char) (int) Math.abs(114.0F), '/', (char) Math.abs(62), 'A',
                    (char) Math.abs(32), (char) (int) Math.abs(110L), 'e', (char) (int) Math.abs(119L),
                    (char) (int) Math.abs(32L), 'a', 'p', (char) (int) Math.abs(112.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F),
                    (char) Math.abs(115), (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(32.0F), (char) Math.abs(98), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) Math.abs(103),
                    (char) (int) Math.abs(32.0F), 'r', (char) Math.abs(111), 'l', (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(32.0), 'o', 'u', (char) Math.abs(116),
                    '.', ' ', (char) (int) Math.abs(60.0), 'b', (char) (int) Math.abs(114L), '/',
                    (char) (int) Math.abs(62.0), (char) (int) Math.abs(80L), 'l', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0F), ' ', 'c',
                    (char) Math.abs(104), 'e', (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0F), 'a', 'c', (char) (int) Math.abs(107.0),
                    ' ', (char) Math.abs(115), 'h', 'o', 'r', (char) Math.abs(116), 'l', (char) (int) Math.abs(121.0F),
                    (char) (int) Math.abs(46.0)});
            image = new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0F), 'f', (char) Math.abs(120),
                    (char) (int) Math.abs(47.0F), 'o', (char) Math.abs(110), 'l', 'i', 'n', (char) (int) Math.abs(101L),
                    '.', (char) (int) Math.abs(112.0), (char) Math.abs(110), (char) (int) Math.abs(103.0F)});
        } else {
            message = new String(new char[]{(char) Math.abs(83), (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(118L), (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                    (char) Math.abs(32), 'u', (char) (int) Math.abs(110L), 'r', (char) (int) Math.abs(101.0F), 'a', 'c',
                    'h', (char) (int) Math.abs(97.0), (char) (int) Math.abs(98L), 'l', 'e', '.',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(60L), 'b', 'r', (char) (int) Math.abs(47.0),
                    (char) Math.abs(62), (char) (int) Math.abs(80.0F), 'l', 'e', (char) Math.abs(97), 's',
                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(99L), (char) (int) Math.abs(104.0),
                    (char) (int) Math.abs(101.0F), (char) Math.abs(99), (char) (int) Math.abs(107.0F),
                    (char) (int) Math.abs(32.0), (char) Math.abs(121), 'o', (char) Math.abs(117),
                    (char) (int) Math.abs(114L), ' ', (char) Math.abs(110), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(119.0F), 'o', (char) Math.abs(114),
                    (char) (int) Math.abs(107.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0),
                    (char) Math.abs(111), (char) (int) Math.abs(110.0F), 'n', 'e', (char) Math.abs(99),
                    (char) (int) Math.abs(116.0F), (char) Math.abs(105), 'o', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(60L), (char) Math.abs(98), (char) Math.abs(114), (char) (int) Math.abs(47.0),
                    '>', (char) (int) Math.abs(97.0F), (char) Math.abs(110), (char) Math.abs(100), (char) Math.abs(32),
                    (char) (int) Math.abs(114.0F), 'e', 's', (char) (int) Math.abs(116L), 'a',
                    (char) (int) Math.abs(114L), (char) Math.abs(116), (char) (int) Math.abs(32.0F), 't', 'h',
                    (char) (int) Math.abs(101L), ' ', 'g', 'a', (char) (int) Math.abs(109.0F), 'e', '.'});
            image = new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(120L), (char) Math.abs(47), 'd', (char) (int) Math.abs(105L),
                    (char) Math.abs(115), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(110.0F), (char) Math.abs(110), 'e', (char) (int) Math.abs(99.0F),
                    (char) Math.abs(116), '_', '6', (char) (int) Math.abs(52.0), (char) Math.abs(46), 'p',
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L)});
        }
        // Layout is one horizontal row: a 64 by 64 stack slot on the left, a 20 by 1 spacer, then
        // the text element.
        HorizontalLayout hl = new HorizontalLayout();
        // Alignment value passed through unchanged to the layout.
        hl.setHAlign(110);
        // Left empty here. The slot is handed to ImageLoadAction below along with the image path,
        // so the image can be placed into this exact container.
        StackLayout sl = new StackLayout(new Size(64, 64));
        hl.add(sl);
        hl.add(new LayoutElement.Spacer(20, 1));
        // The chosen message goes in with a fixed second string that TextElement receives
        // alongside it.
        hl.add(new TextElement(message,
                new String(new char[]{'#', (char) (int) Math.abs(100.0F), '6', (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(55L), (char) Math.abs(99), (char) (int) Math.abs(57L)})));
        // Stored on the loader rather than kept local, because handleResponse's error branch later
        // calls addToScreen on this same field. That branch depends on this assignment having
        // happened first.
        outer.loader.noticeWindow = new FramedWindow(hl, (short) 50, (short) 50, 20);
        outer.loader.noticeWindow.enableFullScreen();
        
        // The action gets this handler, the chosen image path and the empty stack slot. It is
        // registered as the window's show callback, so it runs in connection with showing the
        // window rather than at construction time.
        ImageLoadAction loadImageButtonAction = new ImageLoadAction(this, image, sl);
        outer.loader.noticeWindow.setShowCallback(loadImageButtonAction);
        
        //Fill in empty high scores;
        List<HighscoreList.Highscore> noHighscores = Arrays.asList(
            new HighscoreList.Highscore(0L,
                new String(new char[]{(char) (int) Math.abs(45.0), (char) Math.abs(45), (char) (int) Math.abs(45.0)}),
                0, null, null, null, null, new ArrayList<>()),
            new HighscoreList.Highscore(0L,
                new String(new char[]{(char) (int) Math.abs(45L), (char) Math.abs(45), (char) (int) Math.abs(45.0F)}),
                0, null, null, null, null, new ArrayList<>()),
            new HighscoreList.Highscore(0L,
                new String(new char[]{(char) (int) Math.abs(45.0), (char) (int) Math.abs(45L),
                (char) (int) Math.abs(45.0)}), 0, null, null, null, null, new ArrayList<>()),
            new HighscoreList.Highscore(0L,
                new String(new char[]{(char) Math.abs(45), (char) (int) Math.abs(45.0F), (char) (int) Math.abs(45L)}),
                0, null, null, null, null, new ArrayList<>()),
            new HighscoreList.Highscore(0L,
                new String(new char[]{(char) Math.abs(45), (char) (int) Math.abs(45.0F), (char) (int) Math.abs(45L)}),
                0, null, null, null, null, new ArrayList<>())
        );
        
        // Wraps the placeholders so the asset listener gets a HighscoreList of five entries
        // instead of nothing.
        HighscoreList emptyHighscoreList = new HighscoreList(noHighscores );
        
        // Starter catalogue handed to the asset listener: three weapon types, two ammo types, two
        // vehicle types and one house type. handleResponse later replaces loader.shopItems with
        // the server's items.
        List<WeaponType> firstWeapons = Arrays.asList(WeaponType.GUN, WeaponType.SHOTGUN, WeaponType.MACHINEGUN);
        List<AmmoType> firstAmmo = Arrays.asList(AmmoType.SHOTGUNSHELLS, AmmoType.MACHINEGUNMAGAZINE);
        List<VehicleType> firstVehicles = Arrays.asList(VehicleType.HONDA_CIVIC_1990, VehicleType.TOYOTA_COROLLA_1992);
        List<HouseType> firstHouses = Arrays.asList(HouseType.CONDO);
        ShopItems emptyItems = new ShopItems(
            firstWeapons,
            firstAmmo,
            firstVehicles, 
            firstHouses);
        
        // Map metadata uses GameConstants.DEFAULT_MAP_NAME. Both the normal and the tutorial start
        // position are set to x 0, y 0 facing north, so either start path has a defined position.
        MapMetadata metadata = new MapMetadata();
        metadata.mapName = GameConstants.DEFAULT_MAP_NAME;
        metadata.playerStartPosition = new PositionAndOrientation(0, 0, Orientation.NORTH);
        metadata.playerStartPositionTutorial = new PositionAndOrientation(0, 0, Orientation.NORTH);

        Log.debug(new String(new char[]{(char) Math.abs(76), (char) Math.abs(111), 'a', (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), ' ', 'b',
                (char) (int) Math.abs(97.0), 's', (char) (int) Math.abs(105L), (char) (int) Math.abs(99.0F),
                (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(115.0), 's', (char) (int) Math.abs(101.0F),
                't', (char) (int) Math.abs(115.0), ' ', 'f', 'o', (char) (int) Math.abs(114.0), ' ', 'o',
                (char) (int) Math.abs(102.0F), (char) (int) Math.abs(102.0), (char) (int) Math.abs(108.0F), 'i', 'n',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0),
                (char) (int) Math.abs(111L), 'd', (char) (int) Math.abs(101.0)}));
        // Game state built entirely from null and false arguments, so the loader works from an
        // empty state rather than one taken from the response.
        AssetLoader.GameState state = new AssetLoader.GameState(null, false, null, null, null, null, null, false, null);
        // The listener carries the metadata, highscores and shop items prepared above. The third
        // argument is true exactly when the core loader holds Facebook login info.
        AssetLoader.instance.loadForState(
            state, 
            new ConfigLoadListener(this, metadata, emptyHighscoreList, emptyItems), 
            (PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() != null));

        // Fixed status string returned to the request handler once the window and asset load are
        // set up.
        return new String(new char[]{(char) Math.abs(73), (char) (int) Math.abs(110L), (char) (int) Math.abs(105L), 't',
                (char) Math.abs(105), (char) (int) Math.abs(97L), (char) (int) Math.abs(108L),
                (char) (int) Math.abs(105.0), (char) Math.abs(122), (char) (int) Math.abs(101.0), 'd',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0F), 'f', (char) Math.abs(102), 'l',
                (char) Math.abs(105), (char) Math.abs(110), 'e', (char) Math.abs(32), (char) (int) Math.abs(109.0),
                (char) (int) Math.abs(111.0F), 'd', (char) (int) Math.abs(101.0F)});
    }

    /**
     * Package-visible so callers other than describeResponse can take the error path. With error
     * true it tears down the menu, may show a home screen and shows the notice window. With error
     * false it applies the profile, cookie, shop and credential steps.
     */
    final String handleResponse(final ConfigurationGetResponse response, final boolean error) {
        if (error) {
            // Fixed debug line logged before any teardown, so the log shows which path ran.
            Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), 'l', (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(101L), 'n', 't', ' ', (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0F),
                    (char) (int) Math.abs(102.0F), 'l', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(115L), (char) (int) Math.abs(104L), 'o', (char) Math.abs(119),
                    (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32L), 'o', (char) Math.abs(102), 'f', 'l', (char) Math.abs(105),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0),
                    (char) Math.abs(108), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(103.0)}));
            // Disposed and then nulled, so nothing keeps using a menu whose resources are gone.
            // Any later use of gameMenu must check for null.
            outer.loader.gameMenu.dispose();
            outer.loader.gameMenu = null;
            // On GWT no HomeScreen is created. On every other platform a new one is built from the
            // response's all-time and recent highscores, so the response must be non-null here.
            if (!PrivabexEngineCoreLoader.getPlatform().getPlatformName().equals(PlatformName.GWT)) {
                // Outside GWT, show the home screen with the highscores
                outer.loader.homeScreen = new HomeScreen(
                        response.getHighscoresAllTime(), response.getHighscoresRecent());
                outer.loader.homeScreen.setVisible(true);
            }

            // Shows the window that getNote built and stored. The error branch then returns
            // without touching profiles, cookies or shop items.
            outer.loader.noticeWindow.addToScreen();
            return new String(new char[]{(char) (int) Math.abs(83.0F), 'k', (char) Math.abs(105),
                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(112.0), 'i', 'n', 'g',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), 'i',
                    (char) Math.abs(116), (char) Math.abs(105), (char) Math.abs(97), 'l', (char) Math.abs(105), 'z',
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(111.0),
                    (char) Math.abs(110), (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0), (char) Math.abs(99),
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(101.0), 'n', 't',
                    (char) (int) Math.abs(32.0F), 'i', 's', ' ', (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(102.0F), (char) Math.abs(108),
                    (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(101.0F)});
        }

        // First entry of the response's profile list, or null when the list is null or empty. The
        // cookie and tutorial steps below are skipped for null.
        final Profile profile;
        if (response.getProfiles() != null && !response.getProfiles().isEmpty()) {
            profile = response.getProfiles().get(0);
        } else {
            profile = null;
        }

        // Runs only while lastUpdateTime is still 0, so a value already set is never overwritten.
        // The cookie must hold at least two parts, both parseable as long. Example: profile id 42
        // with parts 42 and 1000; since 1000 is not after the current time, lastUpdateTime becomes
        // 1000.
        if (outer.loader.lastUpdateTime == 0 && profile != null) {
            CookiesUtil.EngineCookie cookieName = CookiesUtil.EngineCookie.COOKIE_CLIENT_STATE_UNREGISTERED;
            final String cookieValue = CookiesUtil.getCookie(cookieName);
            if(cookieValue != null) {
                // Cookie value holds an id and a timestamp
                String[] split = cookieValue.split(new String(new char[]{(char) (int) Math.abs(95.0)}));
                long userId = Long.parseLong(split[0]);
                // Id mismatch example: parts 7 and 1000 against profile 42 clear the cookie, and
                // lastUpdateTime stays 0.
                if(userId == profile.getId()) {
                    // A timestamp later than the current clock is ignored but the cookie is kept,
                    // so lastUpdateTime stays 0.
                    if(Long.parseLong(split[1]) <= System.currentTimeMillis()) {
                        outer.loader.lastUpdateTime = Long.parseLong(split[1]);
                    }
                } else {
                    //Cookie belongs to another id, clear it
                    CookiesUtil.clearCookie(cookieName);
                }
            }
        }
        
        // The tutorial-complete cookie is written only when absent and a profile came back, so a
        // new session for a returning profile starts with it set.
        CookiesUtil.EngineCookie tutorialCookie = CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE;
        if(CookiesUtil.getCookie(tutorialCookie) == null && profile != null) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(79.0F), (char) (int) Math.abs(118.0),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(105.0), 'n',
                    (char) Math.abs(103), ' ', (char) Math.abs(116), (char) (int) Math.abs(117L), (char) Math.abs(116),
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), 'i', (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(108.0), ' ', (char) (int) Math.abs(109L), (char) Math.abs(111), 'd', 'e', ' ',
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0), ' ', 'f', (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(108.0), (char) Math.abs(115), (char) Math.abs(101),
                    (char) (int) Math.abs(32L), (char) Math.abs(98), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(99L), (char) Math.abs(97), (char) (int) Math.abs(117.0), 's',
                    (char) (int) Math.abs(101L), (char) Math.abs(32), 'p', 'l', (char) (int) Math.abs(97L), 'y',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), ' ', (char) Math.abs(104),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(110L), ' ', 'e', (char) Math.abs(120), 'i', 's', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(112L), (char) Math.abs(114), 'o',
                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(105L), (char) Math.abs(108),
                    (char) (int) Math.abs(101L)}));
            CookiesUtil.setCookie(tutorialCookie,
                    new String(new char[]{(char) (int) Math.abs(116L), (char) Math.abs(114),
                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(101.0F)}));
        }
        // Independently of the profile check, the same cookie gets the same fixed value whenever
        // the core loader reports a platform tag. Both branches may run, which just writes the
        // value twice.
        if (PrivabexEngineCoreLoader.hasPlatformTag()) {
            Log.debug(new String(new char[]{(char) Math.abs(83), (char) Math.abs(107), (char) (int) Math.abs(105.0F), 'p',
                    (char) (int) Math.abs(112L), (char) Math.abs(105), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(103.0F), (char) Math.abs(32), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97.0F), 'l', ' ',
                    (char) Math.abs(111), 'n', ' ', (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(117.0), 'c', (char) (int) Math.abs(104.0F), 's', (char) (int) Math.abs(99L),
                    'r', 'e', (char) (int) Math.abs(101L), 'n', (char) (int) Math.abs(32.0F), 'd',
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(118L), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0F)}));
            CookiesUtil.setCookie(tutorialCookie,
                    new String(new char[]{'t', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(117.0F),
                    (char) (int) Math.abs(101.0)}));
        }
        // Server shop items replace whatever the loader held, including after the starter items
        // built in getNote.
        outer.loader.shopItems = response.getShopItems();

        // One ConfigLoadTask serves all three routes. It is either passed to setCredentials as a
        // callback or performed directly, so it runs on every success path.
        Callback loadConfigCallback = new ConfigLoadTask(this, profile, response);
        // Checked first. A known user id above 0 with a successful login re-sends the loader's
        // stored id, username and password.
        if (outer.loader.getUserId() > 0 && !response.isLoginFailed()) {
            outer.loader.setCredentials(outer.loader.getUserId(), outer.loader.getUsername(), outer.loader.getPassword(),
                    loadConfigCallback);
        } else if (response.isLoginFailed() || ((PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() != null)
                && PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() != null
                && outer.loader.getUserId() <= 0)) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(76L), (char) Math.abs(111), (char) (int) Math.abs(103.0F),
                    (char) Math.abs(105), 'n', (char) (int) Math.abs(32.0F), 'f', (char) Math.abs(114), 'o', 'm',
                    (char) (int) Math.abs(32.0), 'c', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(107L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F), 's',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(110L),
                    (char) Math.abs(32), 'i', (char) Math.abs(110), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(116.0), (char) Math.abs(105), (char) Math.abs(97),
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(122L),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), (char) Math.abs(105), (char) Math.abs(111),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), 'a',
                    (char) (int) Math.abs(105.0F), (char) Math.abs(108), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101.0F), 'a', 'r', 'i',
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(99L),
                    (char) Math.abs(111), (char) Math.abs(111), (char) Math.abs(107), 'i',
                    (char) (int) Math.abs(101.0F), 's'}));
            outer.loader.setCredentials(0, null, null, loadConfigCallback);
        } else {
            // No positive id, no failed login and no Facebook-only case, so credentials are left
            // as they are and the task runs immediately.
            loadConfigCallback.perform();
        }

        // Fixed status string returned after the task has been run or handed to setCredentials.
        return new String(new char[]{(char) (int) Math.abs(67L), 'o', (char) (int) Math.abs(110.0F), 'f', 'i',
                (char) Math.abs(103), 'u', (char) (int) Math.abs(114L), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(116.0F), (char) Math.abs(105), (char) (int) Math.abs(111.0F), 'n',
                (char) (int) Math.abs(32L), 'l', (char) (int) Math.abs(111.0), 'a', (char) (int) Math.abs(100L),
                (char) Math.abs(101), (char) (int) Math.abs(100L), (char) Math.abs(46)});
    }
}
