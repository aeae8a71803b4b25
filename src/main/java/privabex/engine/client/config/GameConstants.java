package privabex.engine.client.config;

import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.geometry.Rectangle;

/**
 * Fixed values shared by the whole client: versions, server and asset hosts, map names, prices,
 * limits and respect requirements, and the few formulas built on them.
 * <p>
 * Hosts are settings: each is read from a system property, then from an environment variable, and
 * falls back to this machine.
 */
public final class GameConstants {

    private GameConstants() {
    }

    /** A system property KEY, else the environment variable KEY upper-cased with '_' for '.', else the default. */
    private static String setting(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null || value.isEmpty()) {
            value = System.getenv(key.toUpperCase().replace('.', '_'));
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    // ---- versions ----
    public static final int VERSION = 181;
    public static final String VERSION_INTERNAL = "1.8.1";
    public static final String BUILD = "181";
    public static final long REVISION = 1810L;
    /** Sent to the server as the client revision; the server answers with the revision it still accepts. */
    public static final long CLIENT_REVISION = REVISION;
    /** Raw requests whose path id is the client revision: the status and property checks. */
    public static final long STATUS_URL = CLIENT_REVISION;
    public static final long ENDPOINT = CLIENT_REVISION;
    /**
     * Expected SHA-1 of the certificate a release build is signed with; a build signed otherwise
     * is reported to the server. Empty until a release certificate is set here.
     */
    public static final String BUILD_SIGNATURE = "";
    public static final String fallbackPrefix = "unsigned";
    public static final String LOG_TAG = "Privabex";

    // ---- hosts and links (this machine unless set) ----
    public static final String DOMAIN = setting("privabex.domain", "localhost");
    public static final String CDN_HOST = setting("privabex.cdnHost", DOMAIN);
    public static final String PRODUCTION_HOST = setting("privabex.productionHost", "www." + DOMAIN);
    public static final String LIVE_SITE_HOST = PRODUCTION_HOST;
    public static final String FORUM_URL = setting("privabex.forumUrl", "http://" + DOMAIN + "/forum");
    public static final String forumUrl = FORUM_URL;
    public static final String FORUM_LINK_TEXT = "Forum";
    public static final String forumLabel = FORUM_LINK_TEXT;
    public static final String ANDROID_APP_URL = setting("privabex.appUrl", "market://details?id=privabex.engine.client");
    public static final String ANDROID_APP_LINK = ANDROID_APP_URL;
    public static final String URL_SUFFIX = "";
    public static final String ANALYTICS_TRACKING_ID = setting("privabex.analyticsTrackingId", "");
    public static final String TRACKING_ID = ANALYTICS_TRACKING_ID;
    public static final String facebookAppId = setting("privabex.facebookAppId", "");
    public static final String shareCaption = "Join me in the city!";
    public static final String GAME_ID_PARAMETER = "gameId";
    /** The fixed game id of the comet protocol-check message. */
    public static final String PROTOCOL_CHECK_GAME_ID = "protocolcheck";
    public static final String REQUIRED_CAPABILITY = "multiAccount";

    // ---- login flows ----
    public static final String CANCELLED_KEY = "cancelled";
    public static final String FLOW_COMPLETE_KEY = "flowComplete";
    public static final String SUCCESS_KEY = "success";
    public static final String PARAM_CANCELLED = "cancelled";
    public static final String PARAM_RETRY = "retry";
    public static final String PARAM_SUCCESS = "success";
    public static final String PROPERTY_KEY_LOGIN = "login";
    public static final String PROPERTY_KEY_RESULT = "result";
    public static final String PROPERTY_KEY_STATUS = "status";
    public static final String idKey = "id";
    public static final String tokenKey = "token";
    public static final String emailKey = "email";
    public static final String displayNameKey = "name";
    public static final String firstNameKey = "first_name";
    public static final String lastNameKey = "last_name";
    /** Put before an external login token to make the password of a linked account. */
    public static final String urlPrefix = "fb:";
    public static final int PASSWORD_MAX_LENGTH = 32;
    public static final int MAX_PASSWORD_LENGTH = PASSWORD_MAX_LENGTH;
    public static final int INPUT_STYLE = 20;
    public static final int TEXT_INPUT_STYLE = INPUT_STYLE;
    public static final String CONFIGURATION_ID = "default";
    public static final String DEFAULT_ID = CONFIGURATION_ID;

    // ---- errors ----
    public static final String ACCOUNT_FLAGGED_MARKER = "AccountFlagged";
    public static final String QUIET_ERROR_MARKER = "[quiet]";
    public static final String USER_BANNED_MESSAGE = "Your account has been banned.";
    public static final String DISTRIBUTOR_LOG_SUFFIX = " (distributor)";

    // ---- maps and modes ----
    public static final String DEFAULT_MAP_NAME = "default";
    /** The old map, whose profiles MessageFilterTask tells to start anew. */
    public static final String MAP_NAME = GameConstants.OLD_MAP_NAME;
    public static final String OLD_MAP_NAME = "tutorial";
    public static final String LEGACY_MAP_NAME = OLD_MAP_NAME;
    public static final String TUTORIAL_EXEMPT_MAP = OLD_MAP_NAME;
    public static final String UNRESTRICTED_MAP_NAME = DEFAULT_MAP_NAME;
    public static final String STARTER_MAP = OLD_MAP_NAME;
    public static final String EMBEDDED_MAP_NAME = "embedded";
    public static final String CUSTOM_MAP_NAME = "custom";
    public static final String SPECIAL_MAP_NAME = CUSTOM_MAP_NAME;
    public static final String PEACEFUL_MAP_NAME = "peaceful";
    public static final String MAP_NAME_NO_PLAYER_HOME = "nohome";
    public static final String MAP_WITHOUT_PROPERTIES = MAP_NAME_NO_PLAYER_HOME;
    public static final String MAP_NONE = "none";
    /** A map that is drawn as background only, without enemies. */
    public static final String BACKGROUND_ONLY_MAP = "background";
    public static final String SILENT_MODE = "silent";

    // ---- sound ----
    public static final String SHARED_TRACK_ALPHA = "sound/music/track_alpha.mp3";
    public static final String SHARED_TRACK_BETA = "sound/music/track_beta.mp3";
    public static final String SHARED_TRACK_GAMMA = "sound/music/track_gamma.mp3";
    public static final String SHARED_TRACK_DELTA = "sound/music/track_delta.mp3";
    public static final String SHARED_TRACK_EPSILON = "sound/music/track_epsilon.mp3";

    // ---- characters ----
    /**
     * The footprint of a walking character, relative to its position (its sprite's origin, the
     * top-left of its 100x100 frame): where it stands, the bottom middle of its body box
     * (EngineHolder.hitBounds 37,37,27,27).
     */
    public static final Rectangle CHARACTER_BOUNDS = new Rectangle(42, 56, 16, 8);
    public static final Rectangle DEFAULT_BOUNDS = CHARACTER_BOUNDS;
    public static final Rectangle PLAYER_BOUNDS = CHARACTER_BOUNDS;
    public static final int DEFAULT_HEALTH = 100;
    public static final int INITIAL_HEALTH = DEFAULT_HEALTH;
    public static final int DEFAULT_PROFILE_SETTING = DEFAULT_HEALTH;
    public static final int VIEW_RANGE = 300;
    public static final int DEFAULT_VIEW_RANGE = VIEW_RANGE;
    public static final int INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE = 1500;
    public static final int MIN_DAMAGE = 5;
    public static final int MAX_QUERY_RESULTS = 10;
    public static final int BASE_AMOUNT = 10;
    public static final int DISAPPEAR_SECONDS = 60;
    public static final String damagableAreas = "red areas";

    // ---- products and prices ----
    public static final int FIRST_PRODUCT_TYPE = 20; // a product's type id is its unit price: SINGLE_UNIT_PRICE
    public static final int SECOND_PRODUCT_TYPE = 18; // BATCH_UNIT_PRICE
    public static final int PRODUCT_BONUS_TYPE = 3;
    public static final int REAL_CASH_PRODUCT_TYPE = 4;
    public static final int PRODUCT_KILO_BONUS_TYPE = 5;
    public static final int PRODUCT_PRICE = 20;
    public static final int PRICE_PRODUCT = PRODUCT_PRICE;
    public static final int UNIT_PRICE = PRODUCT_PRICE;
    public static final int SINGLE_UNIT_PRICE = PRODUCT_PRICE;
    public static final int DRUG_PRICE = PRODUCT_PRICE;
    public static final int CASH_PER_ITEM = PRODUCT_PRICE;
    public static final int BATCH_UNIT_PRICE = 18;
    public static final int PRODUCT_MIN_AMOUNT = 10;
    public static final int PRODUCT_SINGLE_AMOUNT = 1;
    public static final int PRODUCT_BATCH_AMOUNT = 100;
    public static final int PRICE_PRODUCT_BASIC = PRODUCT_PRICE;
    public static final int PRICE_PRODUCT_BATCH = BATCH_UNIT_PRICE * PRODUCT_BATCH_AMOUNT;
    public static final int PRICE_PRODUCT_ADVANCED = 40;
    public static final int PRICE_PRODUCT_DEAL = 1500;
    public static final int PRICE_PRODUCT_KILO_DEAL = 12000;
    public static final int PRICE_PRODUCT_KILO_CASH_PACK = 10000;
    public static final int GANG_ENEMY_DEALER_BUYOFFER_VALUE_EACH = 1500;
    public static final int PAYMENT_BONUS = 50;
    public static final int PRODUCT_DROP = 10;
    public static final int MIN_DEAL_CASH = 1000;

    // ---- carrying limits ----
    public static final int MAX_CARRIED_PRODUCTS = 5000;
    public static final int MAX_PRODUCT = MAX_CARRIED_PRODUCTS;
    public static final int maxCarryAmount = MAX_CARRIED_PRODUCTS;
    public static final int limit = MAX_CARRIED_PRODUCTS;
    public static final int DEALER_MAX_PRODUCT = 500;
    public static final int maxHires = DEALER_MAX_PRODUCT;
    public static final int MAX_AMMO = 500;

    // ---- crew ----
    public static final int MAX_WORKERS = 10;
    public static final int MAX_DEALERS = 5;
    public static final int MAX_SOLDIERS = 10;
    public static final int MAX_VEHICLE_SALE = 5;
    public static final int RECRUIT_MIN_RESPECT = 100;
    public static final int RESPECT_REQUIRED_RECRUIT = RECRUIT_MIN_RESPECT;
    public static final int RECRUITING_RESPECT_THRESHOLD = RECRUIT_MIN_RESPECT;
    public static final int SOLDIER_MIN_RESPECT = 500;
    public static final int RESPECT_REQUIRED_SOLDIER = SOLDIER_MIN_RESPECT;
    public static final int SOLDIER_UPGRADE_PRICE_SHOTGUN = 5000;
    public static final int SOLDIER_UPGRADE_PRICE_MACHINEGUN = 20000;
    public static final int SOLDIER_UPGRADE_MACHINEGUN_LEVEL = 10;

    // ---- weapons ----
    public static final int SHOTGUN_RESPECT_REQUIREMENT = 200;
    public static final int MACHINEGUN_RESPECT_REQUIREMENT = 1000;
    public static final int RESPECT_REQUIREMENT_SHOTGUNSHELLS = SHOTGUN_RESPECT_REQUIREMENT;
    public static final int RESPECT_REQUIREMENT_MACHINEGUNMAGAZINE = MACHINEGUN_RESPECT_REQUIREMENT;
    public static final int SHOTGUN_UPGRADE_COST = 5000;
    public static final int MACHINEGUN_UPGRADE_COST = 20000;
    public static final int MACHINEGUN_MIN_LEVEL = 10;
    public static final int NINELIVES_RESPECT_REQUIREMENT = 0;

    // ---- houses ----
    public static final int CONDO_PRICE = 50000;
    public static final int CONDO_RESPECT_BONUS = 500;
    public static final int CONDO_RESPECT_REQUIREMENT = 1000;
    public static final int PENTHOUSE_PRICE = 250000;
    public static final int PENTHOUSE_RESPECT_BONUS = 2500;
    public static final int PENTHOUSE_RESPECT_REQUIREMENT = 5000;
    public static final int VILLA_PRICE = 1000000;
    public static final int VILLA_RESPECT_BONUS = 10000;
    public static final int VILLA_RESPECT_REQUIREMENT = 20000;
    public static final int MANSION_PRICE = 5000000;
    public static final int MANSION_RESPECT_BONUS = 50000;
    public static final int MANSION_RESPECT_REQUIREMENT = 100000;

    // ---- properties ----
    public static final int propertyPriceLowerClass = 10000;
    public static final int propertyPriceMiddleClass = 50000;
    public static final int propertyPriceUpperClass = 200000;
    public static final int propertyRespectRequirementLowerClass = 0;
    public static final int propertyRespectRequirementMiddleClass = 1000;
    public static final int propertyRespectRequirementUpperClass = 5000;
    public static final int propertyIncomeYieldLowerClass = 500;
    public static final int propertyIncomeYieldMiddleClass = 2500;
    public static final int propertyIncomeYieldUpperClass = 10000;
    /** Time for a property's income to grow from 0 to 100 percent. */
    public static final long PROPERTY_COLLECTION_PERIOD_MS = 60L * 60L * 1000L;
    public static final int LIMIT_C = propertyRespectRequirementLowerClass;
    public static final int LIMIT_A = propertyRespectRequirementMiddleClass;
    public static final int LIMIT_B = propertyRespectRequirementUpperClass;
    public static final int AMOUNT_A = 100000;
    public static final int AMOUNT_C = 500000;
    public static final int AMOUNT_D = 10000;
    public static final int LOWER_HOME_UPGRADE_RESPECT = 2000;
    public static final int MIDDLE_BONUS = 1000;
    public static final int UPPER_BONUS = 5000;
    public static final int MIDDLECLASS_HOME_VALUE = 100000;
    public static final int UPPERCLASS_HOME_VALUE = 500000;

    // ---- levels, respect and hints ----
    public static final int MIN_ONLINE_LEVEL = 5;
    public static final int MIN_GOSSIP_LEVEL = 3;
    public static final int MIN_LEVEL_FOR_HEARTBEAT = 2;
    public static final int PROFILE_LEVEL_THRESHOLD = 2;
    public static final int HINT_RECRUITING_LEVEL = 3;
    public static final int KILL_FOR_MONEY_HINT_MIN = 100;
    public static final int KILL_FOR_MONEY_RANK = 5;
    public static final int KILL_HINT_THRESHOLD = 10;
    public static final int COLLECT_HINT_THRESHOLD = 1000;
    public static final int HINT_COLLECT_CASH_THRESHOLD = COLLECT_HINT_THRESHOLD;
    public static final int DISABLE_POLICE_UNTIL_TUTORIAL_COMPLETE = 100;
    public static final int REPUTATION_THRESHOLD = 1000;
    public static final int TOTAL_VALUE_THRESHOLD = 100000;
    public static final int MULTIPLAYER_MIN_VALUE = 10000;
    public static final int MIN_RESPECT = 100;
    public static final int MIN_TARGET_RESPECT = MIN_RESPECT;
    public static final int ONLINE_MIN_RESPECT = 500;
    public static final int MIN_TARGET_STRENGTH = 10;

    // ---- online timings ----
    public static final long REFRESH_INTERVAL_MS = 60L * 1000L;
    public static final long ONLINE_DEALERS_REFETCH_INTERVAL = 5L * 60L * 1000L;
    public static final long SELL_TIMEOUT = 30L * 1000L;
    public static final long TRADE_TIMEOUT = 30L * 1000L;
    public static final long DEALING_PENALTY_MILLIS = 60L * 60L * 1000L;
    public static final long DEALING_SUSPENSION_MILLIS = 60L * 60L * 1000L;
    public static final long RESPAWN_DELAY_MILLIS = 5L * 60L * 1000L;
    public static final long OUT_OF_COMMISSION_DURATION = 30L * 60L * 1000L;

    // ---- formulas ----

    /** Respect needed to own the given number of vehicles. */
    public static int getRequiredRespect(int vehicleCount) {
        return vehicleCount <= 1 ? 0 : (vehicleCount - 1) * 1000;
    }

    /** Cash needed to recruit one more worker while the given number are already in the crew. */
    public static int recruitCost(int workerCount) {
        return 1000 * (workerCount + 1);
    }

    public static int getRecruitCost(int workerCount) {
        return recruitCost(workerCount);
    }

    /** Respect needed for the given number of workers. */
    public static int recruitRespect(int workerCount) {
        return workerCount <= 1 ? RECRUIT_MIN_RESPECT : RECRUIT_MIN_RESPECT * workerCount * workerCount;
    }

    public static int getRespectRequiredForWorkers(int workerCount) {
        return recruitRespect(workerCount);
    }

    /** Respect needed for the given number of soldiers. */
    public static int soldierRespect(int soldierCount) {
        return soldierCount <= 1 ? SOLDIER_MIN_RESPECT : SOLDIER_MIN_RESPECT * soldierCount * soldierCount;
    }

    public static int getRespectRequiredForSoldiers(int soldierCount) {
        return soldierRespect(soldierCount);
    }

    /** Level from which property sales are offered to a player owning the given number of properties. */
    public static int requiredLevel(int propertyCount) {
        return 5 + 2 * propertyCount;
    }

    /** The number of owned properties below which sales are offered. */
    public static int getSaleThreshold(int propertyCount) {
        return Math.max(3, propertyCount + 1);
    }

    /** VALUE held between MIN and MAX. */
    public static int clampAmount(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The cash a defeated player drops: a tenth of its cash, scaled down when the winner's level
     * is far above the loser's.
     */
    public static int calculateCashDrop(int cash, int winnerLevel, int loserLevel) {
        if (cash <= 0) {
            return 0;
        }
        int drop = cash / 10;
        int gap = winnerLevel - loserLevel;
        if (gap > 0) {
            drop = drop / (1 + gap / 5);
        }
        return drop;
    }

    public static int calculateCashLoot(int cash, int winnerLevel, int loserLevel) {
        return calculateCashDrop(cash, winnerLevel, loserLevel);
    }

    /** What a failed mission costs: the reward scaled by the missing health, at most a tenth of the total value. */
    public static int computeLoss(int remainingHealth, int reward, long totalValue) {
        int missing = Math.max(0, DEFAULT_HEALTH - Math.max(0, remainingHealth));
        long loss = (long) reward * missing / DEFAULT_HEALTH;
        return (int) Math.max(0L, Math.min(loss, totalValue / 10L));
    }

    /** Whether the player takes part in the online game: from the online respect on. */
    public static boolean isMultiplayer(Profile profile) {
        return profile != null && profile.getRespect() >= ONLINE_MIN_RESPECT;
    }

    /** Whether distributors come to the player: from the first respect threshold on. */
    public static boolean isDistributorEnabled(Profile profile) {
        return profile != null && profile.getRespect() >= MIN_RESPECT;
    }

    public static boolean forProfile(Profile profile) {
        return isDistributorEnabled(profile);
    }

    /** Whether the player can use vehicles: once it owns a car. */
    public static boolean isVehicleAccessible(Profile profile) {
        return profile != null && !profile.getCars().isEmpty();
    }
}
