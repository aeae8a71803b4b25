/*
 * Builds a popup form for renaming a Profile and applies the new name when the user saves. The
 * constructor lays out a heading, a text input prefilled with the profile's current name, and
 * okButton and cancelButton, and wires the two buttons to the saveAction and cancelAction fields.
 * saveAction checks a rate gate and then runs doSave, which validates the cleaned name, updates
 * the Profile and its name-change history in place, sends a NameChange message through MapScreen
 * and closes the popup. cancelAction only closes it, and the Widget overrides at the end reuse
 * both callbacks. Subclasses supply onProfileUpdated, which runs after a successful save and
 * before the popup is removed.
 */
package privabex.engine.client.ui.dialog;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.ProfileNameChange;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.tasks.TextInputBase;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;

/**
 * The Widget callback overrides at the end route to the same save and cancel logic that the two
 * buttons use, so both paths share one set of checks.
 */
public abstract class ProfileNameDialog extends PopupDialog implements Widget.ActionCallback, Widget.StateCallback {

    /**
     * Fourteen days in milliseconds: 2*7*24*3600*1000 = 1,209,600,000, which still fits in int
     * before it is widened to long. Only the history pruning in doSave reads this field. The
     * recent-mission test in saveAction repeats the same product inline, so changing this value
     * alone leaves that test at fourteen days.
     */
    public static long NAME_CHANGE_COOLDOWN_MS = 2 * 7 * 24 * 3600 * 1000;

    /**
     * Root layout of the popup; built in the constructor, passed to setContent and returned by
     * getLayout.
     */
    private StackLayout content3;
    /**
     * Set once in the constructor from showDialog and read by doSave. setNameText and onShow need
     * the constructor to have finished, because until then this field is null.
     */
    private TextInputBase nameInput;

    /**
     * Holds the rate gate and the validation chain; shared by okButton and apply().
     */
    private Callback saveAction;
    /**
     * Closes the popup; shared by cancelButton and execute().
     */
    private Callback cancelAction;

    /**
     * The profile is captured by the save callbacks, so its name and history are read when the
     * user saves, not when the popup is built.
     */
    public ProfileNameDialog(final Profile profile) {

        super(new String(new char[]{(char) (int) Math.abs(69L), (char) (int) Math.abs(100.0), 'i',
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L),
                (char) Math.abs(114), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(102.0F),
                (char) Math.abs(105), 'l', (char) (int) Math.abs(101.0)}), true);

        // enableFullScreen runs before any layout is built. setContent is called only at the end, after
        // every row and button has been added to content3.
        enableFullScreen();
        // The 210-wide name field, its label and the 15-unit gap on the name row all share this
        // 320 width.
        StackLayout content = new StackLayout(new Size(320, 1));
        content.setStretchHeight(10);
        // Kept in the field so setContent and getLayout work on this same instance.
        content3 = content;

        // Spacers one unit wide only add vertical gaps of 15, 20 and 25 between the rows.
        content3.add(new LayoutElement.Spacer(1, 15));
        content3.add(new TextElement(new String(new char[]{'C', (char) Math.abs(104), (char) Math.abs(111),
                (char) (int) Math.abs(111.0F), 's', (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(32.0F), 'n', (char) (int) Math.abs(97L), 'm', 'e',
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0), 'r', ' ',
                (char) (int) Math.abs(121.0), (char) (int) Math.abs(111L), (char) Math.abs(117), 'r', ' ',
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(102L),
                (char) Math.abs(105), 'l', 'e', (char) (int) Math.abs(58L)})));
        content3.add(new LayoutElement.Spacer(1, 20));
        // Name row: a label, a 15-unit gap, then the 210x30 container that hosts the text input.
        HorizontalLayout row = new HorizontalLayout();
        // The label sits under a 5-unit spacer, which moves it down next to the 30-high input.
        row.add(new StackLayout(new LayoutElement.Spacer(1, 5),
                new TextElement(new String(new char[]{'N', (char) (int) Math.abs(97.0), (char) (int) Math.abs(109L),
                'e'}))));
        row.add(new LayoutElement.Spacer(15, 1));

        StackLayout nameField = new StackLayout(new Size(210, 30));
        row.add(nameField);
        // showDialog places an input styled with GameConstants.INPUT_STYLE into nameField and
        // returns it. The value can only be set after this call, once the input exists.
        nameInput = showDialog(nameField, GameConstants.INPUT_STYLE);

        // Debug traces in this constructor only log and do not change any state.
        Log.debug(new String(new char[]{(char) (int) Math.abs(67.0),
                (char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(116L), (char) Math.abs(101), (char) (int) Math.abs(100.0), (char) Math.abs(32),
                't', (char) (int) Math.abs(101.0F), (char) Math.abs(120), (char) (int) Math.abs(116L), ' ',
                (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(112.0),
                (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), ' ', 'p', 'r', (char) (int) Math.abs(111L),
                'f', 'i', (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(100.0), (char) (int) Math.abs(105.0), (char) Math.abs(116),
                (char) (int) Math.abs(32.0F), (char) Math.abs(100), 'i', (char) (int) Math.abs(97.0),
                (char) Math.abs(108), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(103L)}));
        // Prefills the current name, so saving without edits resubmits it; onShow later selects
        // the whole text.
        nameInput.setValue(profile.getName());

        // The row is added to content3 only after its input is populated.
        content3.add(row);

        Log.debug(new String(new char[]{'C', 'r', (char) Math.abs(101), 'a',
                (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                (char) (int) Math.abs(32L), 'b', (char) (int) Math.abs(117L), (char) Math.abs(116),
                (char) Math.abs(116), 'o', 'n', (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(105.0F), 'n',
                (char) Math.abs(32), (char) (int) Math.abs(112.0), 'r', (char) Math.abs(111),
                (char) (int) Math.abs(102.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(108.0F),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), 'e', (char) Math.abs(100), 'i',
                (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), (char) (int) Math.abs(100L),
                (char) (int) Math.abs(105.0), 'a', (char) (int) Math.abs(108.0F), (char) Math.abs(111),
                (char) (int) Math.abs(103L)}));

        content3.add(new LayoutElement.Spacer(1, 25));

        // okButton, a 15-unit gap and cancelButton are added to this row further down, after
        // saveAction and cancelAction exist.
        HorizontalLayout buttonRow = new HorizontalLayout();
        buttonRow.setHAlign(110);
        // Added to content3 before its buttons, so its place among the rows is fixed now even
        // though it is still empty.
        content3.add(buttonRow);

        // Save runs in two stages. First comes a rate gate: only a profile whose last mission
        // started within the last fourteen days is checked against its newest name change. Then
        // doSave validates and applies the name, behind a ConfirmDialog2 when the gate applied.
        saveAction = new Callback() {
            @Override
            public void perform() {


                // True marks the profile as recently active. It later decides both whether a
                // confirm popup is shown and whether the change is recorded in history.
                boolean showDially = false;

                // Example: a last mission start five days ago plus 14 days lies nine days ahead of
                // now, so the gate applies. A start twenty days ago gives a sum six days in the
                // past, so this whole block is skipped and neither the history check nor the
                // confirmation happens.
                if (profile.getLastMissionStart() + 2*7*24*3600*1000 > System.currentTimeMillis()) {

                    showDially = true;

                    Log.debug(new String(new char[]{(char) (int) Math.abs(80.0F), 'l', (char) (int) Math.abs(97L), 'y',
                            (char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(32.0), 'h', 'a',
                            (char) Math.abs(115), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(110.0F), 't', (char) Math.abs(32), (char) (int) Math.abs(109L), 'u',
                            'l', 't', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(112L),
                            (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0F),
                            'e', (char) Math.abs(114), (char) Math.abs(32), (char) (int) Math.abs(97.0),
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F), 'i',
                            (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105L), (char) Math.abs(116),
                            (char) (int) Math.abs(121.0), ',', (char) (int) Math.abs(32L), (char) (int) Math.abs(99L),
                            (char) Math.abs(104), (char) (int) Math.abs(101.0), (char) (int) Math.abs(99.0), 'k',
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), 'g', ' ',
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(97L), 'm',
                            (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(99L),
                            (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97L), 'n', 'g', (char) Math.abs(101),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(115L),
                            ' ', (char) Math.abs(119), 'i', (char) (int) Math.abs(116.0), (char) Math.abs(104),
                            (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(102L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(113.0F), (char) Math.abs(117), 'e', (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(99.0), 'y', (char) Math.abs(32), (char) (int) Math.abs(108.0F), 'i',
                            'm', (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0)}));

                    // block the change if the last one is more than three minutes and less than three days old
                    if (profile.getNameChanges()!=null && !profile.getNameChanges().isEmpty()) {
                        // The last list entry is treated as the newest change, which relies on
                        // doSave appending changes in time order.
                        ProfileNameChange lastChange = profile.getNameChanges().get(profile.getNameChanges().size()-1);
                        long timeSinceLastChange = System.currentTimeMillis() - lastChange.getChanged();
                        // Example: a change 2 hours ago gives 7,200,000 ms, inside the range
                        // 180,000 to 259,200,000, so the save is blocked. A change 90 seconds ago
                        // is under the 3-minute floor and passes, and so does one made 4 days ago.
                        if (timeSinceLastChange > 3*60*1000 && timeSinceLastChange < 3*24*3600*1000) {

                            // Time left until the 3-day window ends. It is always positive here,
                            // because timeSinceLastChange is below 259,200,000.
                            long timeRemaining = 3*24*3600*1000 - timeSinceLastChange;
                            String ago;
                            // Picks the largest unit that fits and uses integer division, so
                            // values round down. Example: a change 10 hours ago leaves 62 hours,
                            // which shows 2 days; 2 days 20 hours ago leaves 4 hours; 2 days 23
                            // hours 30 minutes ago leaves 30 minutes. Exactly 24 hours left is not
                            // greater than a day, so it shows 24 hours.
                            if (timeRemaining > 24*3600*1000) {
                                int days = (int) (timeRemaining / (24*3600*1000));
                                // A one-character suffix is appended unless the count is exactly
                                // 1, in which case an empty string is appended instead.
                                ago = days + new String(new char[]{(char) (int) Math.abs(32.0), 'd', (char) (int) Math.abs(97L),
                                        (char) Math.abs(121)}) + (days != 1 ? new String(new char[]{(char) (int) Math.abs(115.0F)}) : new String(new char[0]));
                            } else if (timeRemaining > 3600*1000) {
                                // Between one hour and one day left; for example, 90 minutes shows
                                // 1 hour with no suffix.
                                int hours = (int) (timeRemaining / (3600*1000));
                                ago = hours + new String(new char[]{(char) (int) Math.abs(32.0F), 'h', (char) Math.abs(111),
                                        (char) (int) Math.abs(117L), 'r'}) + (hours != 1 ? new String(new char[]{(char) Math.abs(115)}) : new String(new char[0]));
                            } else {
                                // One hour or less left. Under a full minute the division gives 0.
                                int minutes = (int) (timeRemaining / (60*1000));
                                ago = minutes + new String(new char[]{(char) Math.abs(32), 'm', (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0F),
                                        (char) (int) Math.abs(116L), 'e'}) + (minutes != 1 ? new String(new char[]{(char) (int) Math.abs(115.0F)}) : new String(new char[0]));
                            }

                            // The notice holds three elements: a text element, a row that pairs a
                            // text element with the remaining-time string (given a second string
                            // argument), and a closing text element.
                            new NoticeDialog(true, new LayoutElement[]{
                                    new TextElement(new String(new char[]{(char) (int) Math.abs(87.0F), (char) (int) Math.abs(104.0), 'e', 'n', ' ',
                                            (char) (int) Math.abs(112.0), 'l', (char) (int) Math.abs(97.0F), 'y',
                                            (char) Math.abs(105), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
                                            ' ', (char) Math.abs(111), 'n', (char) Math.abs(108), (char) (int) Math.abs(105.0),
                                            (char) Math.abs(110), (char) (int) Math.abs(101L), (char) (int) Math.abs(44L),
                                            (char) (int) Math.abs(60.0), 'b', (char) (int) Math.abs(114.0F), '/',
                                            (char) (int) Math.abs(62L), (char) (int) Math.abs(121L), (char) Math.abs(111),
                                            (char) Math.abs(117), (char) (int) Math.abs(32.0F), 'c', (char) Math.abs(97),
                                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(99.0F), (char) Math.abs(104), (char) Math.abs(97),
                                            (char) (int) Math.abs(110.0), (char) Math.abs(103), 'e', ' ',
                                            (char) (int) Math.abs(121.0), (char) (int) Math.abs(111.0F),
                                            (char) (int) Math.abs(117L), (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(32.0), 'n', 'a', (char) (int) Math.abs(109L),
                                            (char) (int) Math.abs(101.0), '<', (char) (int) Math.abs(98.0),
                                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(47.0),
                                            (char) (int) Math.abs(62.0F), 'o', (char) Math.abs(110), (char) Math.abs(108), 'y',
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111L), 'n',
                                            (char) (int) Math.abs(99.0F), 'e', (char) Math.abs(32), 'e',
                                            (char) (int) Math.abs(118L), (char) (int) Math.abs(101L),
                                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(121.0),
                                            (char) (int) Math.abs(32.0)}) + "3" + new String(new char[]{(char) (int) Math.abs(32.0), (char) Math.abs(100),
                                            (char) (int) Math.abs(97.0F), 'y', (char) Math.abs(115), (char) (int) Math.abs(46L),
                                            (char) (int) Math.abs(60.0), (char) Math.abs(98), (char) (int) Math.abs(114L),
                                            (char) Math.abs(47), '>', (char) (int) Math.abs(32.0)})),
                                    new HorizontalLayout(new LayoutElement[]{
                                            new TextElement(new String(new char[]{'P', (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0),
                                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0F), 'e', ' ',
                                                    (char) (int) Math.abs(119L), (char) (int) Math.abs(97L), 'i', 't',
                                                    (char) (int) Math.abs(32.0F)}))
                                            , new TextElement(ago
                                            , new String(new char[]{'#', (char) (int) Math.abs(67L), 'C', (char) (int) Math.abs(67.0F), 'C',
                                                    (char) (int) Math.abs(67L), (char) (int) Math.abs(65.0F)})
                                    )}),
                                    new TextElement(new String(new char[]{(char) (int) Math.abs(98.0), 'e', 'f', (char) Math.abs(111), 'r', 'e', ' ',
                                            (char) Math.abs(99), 'h', 'a', 'n', (char) Math.abs(103),
                                            (char) (int) Math.abs(105.0F), 'n', 'g', ' ', (char) (int) Math.abs(121L), 'o',
                                            (char) (int) Math.abs(117L), (char) (int) Math.abs(114L),
                                            (char) (int) Math.abs(32.0F), 'n', (char) (int) Math.abs(97.0F),
                                            (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(32.0), 'a', (char) Math.abs(103), (char) (int) Math.abs(97L),
                                            (char) (int) Math.abs(105L), 'n', '.'}))
                            }).addToScreen();
                            // Leaves saveAction before doSave is built, so neither the confirm
                            // popup nor any validation runs while the save is blocked.
                            return;
                        }

                    }
                    // no recent change, continue and change name

                }

                // Copied into a final local so that doSave and the confirm callback can read it.
                final boolean change = showDially;

                // Built again on each save, so it captures the current change flag. It is invoked
                // either directly or from ConfirmDialog2.
                Callback doSave = new Callback() {
                    @Override
                    public void perform() {
                        // basic validation
                        if (TextUtils.isBlank(nameInput.getText())) {
                            // A blank input passes a built message to the game engine's openLink
                            // and stops. The popup stays open and nothing is changed.
                            MapScreen.getGameEngine().openLink(new String(new char[]{'E', 'n', (char) (int) Math.abs(116L), 'e', 'r', ' ',
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(32L), 'n',
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109.0F), (char) Math.abs(101), ' ',
                                    'f', (char) (int) Math.abs(111L), 'r', ' ', 'y', (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(117.0), 'r', (char) (int) Math.abs(32.0), 'p',
                                    (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(102.0),
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(101L), ' ', 'i', 'n', (char) (int) Math.abs(32L),
                                    (char) Math.abs(116), (char) (int) Math.abs(104.0), 'e', (char) (int) Math.abs(32.0F),
                                    (char) Math.abs(116), (char) (int) Math.abs(101L), (char) (int) Math.abs(120.0), 't',
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(102L), (char) Math.abs(105),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(46.0)}));
                            return;
                        }

                        // validate
                        String originalName = nameInput.getText().trim();
                        // The checks below use this collapsed result, not the raw input.
                        originalName = TextUtils.collapseWhitespace(originalName);

                        // Each failing branch sets this. The success branch returns before the
                        // shared addToScreen at the end.
                        Widget dialog;

                        // Cleaned names of 3 to 25 chars, inclusive, can pass. Example: "  ab  "
                        // trims to 2 chars and takes the last else branch.
                        if (originalName != null && originalName.length() >= 3) {

                            // Any char with code 128 or above, such as an accented letter, rejects
                            // the whole name.
                            boolean ascii = true;
                            for (int i=0; i<originalName.length(); i++) {
                                if (originalName.charAt(i) >= 128) {
                                    ascii = false;
                                    break;
                                }
                            }


                            if (ascii) {
                                // A 25-char name passes; 26 chars go to the else branch.
                                if (originalName.length() <= 25) {

                                    // The stat is logged before the rename. The old name is read
                                    // before setName overwrites it, so it can go into history.
                                    Stats.logResource(Stats.StatsResource.PROFILE_RENAMED);
                                    String oldName = profile.getName();
                                    // Changes the shared Profile object directly, before the
                                    // server message is sent.
                                    profile.setName(originalName);

                                    List<ProfileNameChange> changes = profile.getNameChanges();
                                    // A null history gets a fresh list attached to the profile, so
                                    // the entry added below is visible through getNameChanges
                                    // later.
                                    if (changes == null) {
                                        changes = new ArrayList<ProfileNameChange>();
                                        profile.setNameChanges(changes);
                                    }

                                    // clean out old changes
                                    while (!changes.isEmpty() && changes.get(0).getChanged() < System.currentTimeMillis() - NAME_CHANGE_COOLDOWN_MS) {
                                        // Removes entries from the front and stops at the first
                                        // one inside the window, which assumes oldest-first order.
                                        // Example: with entries 20, 10 and 1 days old, only the
                                        // 20-day entry is removed.
                                        changes.remove(0);
                                    }

                                    // Records an entry only when the gate flagged recent activity,
                                    // and skips it when the newest entry is under 6 minutes old.
                                    // Example: if the last record is 2 minutes old, nothing is
                                    // added; if it is 7 minutes old, a new record is added.
                                    if (change && (changes.isEmpty() || changes.get(changes.size()-1).getChanged() < System.currentTimeMillis() - 6 * 60 * 1000)) {
                                        // Stores the time of this change and the name being
                                        // replaced; the gate in saveAction reads getChanged from
                                        // the last entry.
                                        changes.add(new ProfileNameChange(0, System.currentTimeMillis(), oldName));
                                    }

                                    // Sends the cleaned name, not the raw input text.
                                    MapScreen.getInstance().sendMessage(new CometMessagePlayer.NameChange(originalName));
                                    MapScreen.getInstance().refresh2();
                                    // The subclass hook runs after the profile and the screen are
                                    // refreshed and before the popup closes.
                                    onProfileUpdated();
                                    // The return skips the shared dialog.addToScreen at the end.
                                    removeFromScreen();
                                    return;
                                }
                                else {
                                    // On rejection the popup stays open and the input keeps what
                                    // the user typed.
                                    dialog = new NoticeDialog(new String(new char[]{'N', (char) Math.abs(97), (char) Math.abs(109),
                                            (char) (int) Math.abs(101L), (char) (int) Math.abs(32L),
                                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(117.0),
                                            (char) (int) Math.abs(115.0), 't', (char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(98.0), (char) (int) Math.abs(101L),
                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(97L),
                                            (char) Math.abs(116), (char) (int) Math.abs(32.0F), 'm', 'o',
                                            (char) (int) Math.abs(115.0F), 't', (char) (int) Math.abs(32L), '2', '5',
                                            (char) (int) Math.abs(32.0), 'c', (char) (int) Math.abs(104L),
                                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(97L), (char) (int) Math.abs(99L),
                                            (char) Math.abs(116), (char) (int) Math.abs(101.0), 'r',
                                            (char) (int) Math.abs(115.0), '.'}), true);
                                }
                            }
                            else {
                                // Reached when any char failed the ASCII test.
                                dialog = new NoticeDialog(new String(new char[]{(char) (int) Math.abs(78L), 'a', 'm',
                                        (char) Math.abs(101), ' ', 'c', (char) (int) Math.abs(111L),
                                        (char) Math.abs(110), 't', 'a', (char) (int) Math.abs(105.0F),
                                        (char) Math.abs(110), (char) (int) Math.abs(115L),
                                        (char) (int) Math.abs(32L), 'i', (char) Math.abs(110), 'v', 'a', 'l',
                                        (char) (int) Math.abs(105.0), (char) Math.abs(100),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
                                        (char) (int) Math.abs(121.0F), 'm', (char) Math.abs(98), 'o',
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(115.0),
                                        (char) (int) Math.abs(46L)}), true);
                            }

                        }
                        else {
                            // Reached for names shorter than 3 chars, or when collapseWhitespace
                            // returned null.
                            dialog = new NoticeDialog(new String(new char[]{(char) (int) Math.abs(78.0F), 'a',
                                    (char) (int) Math.abs(109.0F), (char) Math.abs(101),
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(109), 'u', 's',
                                    (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(98L), 'e',
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F), 't',
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F), ' ', '3', ' ',
                                    (char) (int) Math.abs(99.0F), 'h', (char) Math.abs(97), (char) Math.abs(114),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(99L),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(101L), 'r',
                                    (char) Math.abs(115), (char) Math.abs(46)}), true);
                        }

                        // Shows whichever rejection notice the branches chose; every path that
                        // reaches this line has assigned dialog.
                        dialog.addToScreen();
                    }
                };

                // Only recently active profiles get a confirmation; all others save at once.
                if (change) {
                    // ConfirmDialog2 receives the message, a callback that runs doSave, and null
                    // as its third argument.
                    new ConfirmDialog2(new String(new char[]{(char) (int) Math.abs(87L), (char) (int) Math.abs(104.0F), 'e', (char) Math.abs(110),
                            ' ', 'p', (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L), (char) Math.abs(121),
                            'i', (char) (int) Math.abs(110.0), 'g', (char) Math.abs(32), (char) Math.abs(111),
                            (char) Math.abs(110), 'l', (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), 'e',
                            (char) (int) Math.abs(44.0), '<', (char) (int) Math.abs(98.0F), (char) Math.abs(114),
                            (char) (int) Math.abs(47L), '>', (char) Math.abs(121), (char) Math.abs(111),
                            (char) (int) Math.abs(117L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L),
                            (char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0),
                            'h', (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(103.0F), 'e', (char) (int) Math.abs(32L), 'y',
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(117L), (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(97L),
                            (char) Math.abs(109), (char) Math.abs(101), '<', 'b', (char) (int) Math.abs(114L),
                            (char) Math.abs(47), '>', 'o', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(108L),
                            'y', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111L), 'n',
                            (char) (int) Math.abs(99.0), 'e', (char) Math.abs(32), 'e', (char) (int) Math.abs(118L),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(121L),
                            (char) Math.abs(32)}) + "3" + new String(new char[]{' ', (char) (int) Math.abs(100.0), (char) (int) Math.abs(97.0),
                            (char) (int) Math.abs(121.0F), 's', '.', (char) (int) Math.abs(60.0F),
                            (char) (int) Math.abs(98.0F), (char) (int) Math.abs(114L), '/',
                            (char) (int) Math.abs(62.0F), (char) (int) Math.abs(60.0), (char) (int) Math.abs(98.0F),
                            (char) (int) Math.abs(114.0F), '/', (char) (int) Math.abs(62L), 'C',
                            (char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
                            (char) Math.abs(110), (char) (int) Math.abs(97.0), (char) (int) Math.abs(109L),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(119L), (char) (int) Math.abs(63L)}), new Callback() {
                        @Override
                        public void perform() {
                            // doSave runs only if this callback fires. The rate gate already
                            // passed before the popup was shown, so it is not checked again.
                            doSave.perform();
                        }
                    }, null).addToScreen();
                }
                else {
                    doSave.perform();
                }
            }
        };

        // Width 100; activating it runs saveAction.
        TextButton okButton = new TextButton(new String(new char[]{(char) (int) Math.abs(79L),
                (char) (int) Math.abs(75.0F)}), 100, saveAction);
        buttonRow.add(new LayoutElement.DialogWrapper(okButton));
        buttonRow.add(new LayoutElement.Spacer(15, 1));

        // Only removes the popup: edits in the input are dropped and the profile is left
        // untouched.
        cancelAction = new Callback() {
            @Override
            public void perform() {
                removeFromScreen();
            }
        };

        TextButton cancelButton = new TextButton(new String(new char[]{(char) Math.abs(67),
                (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0), 'c', (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(108.0)}), 100, cancelAction);
        buttonRow.add(new LayoutElement.DialogWrapper(cancelButton));


        // Installed only after both buttons are in buttonRow, so the full tree is in place when it
        // is set.
        setContent(content3);

        Log.debug(new String(new char[]{(char) Math.abs(67), 'r', 'e', 'a',
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(100L), ' ',
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(102.0), 'i', 'l',
                (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(101.0F), (char) Math.abs(100),
                (char) Math.abs(105), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), 'd', 'i',
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108L), 'o', (char) (int) Math.abs(103.0)}));
    }

    /**
     * Called after a successful save, once the profile holds the new name and a NameChange message
     * has been sent.
     */
    public abstract void onProfileUpdated();

    /**
     * Overwrites the input text; the constructor must have run so that nameInput is set.
     */
    public void setNameText(String text) {
        nameInput.setValue(text);
    }

    @Override
    public void onShow() {
        // Focuses the input and selects its full text, so typing replaces the prefilled name.
        nameInput.focusAndSelectAll();
    }

    @Override
    public void apply() {
        // Takes the same path as okButton, including the rate gate and the confirmation.
        saveAction.perform();
    }

    @Override
    public LayoutElement.LayoutContainer getLayout() {
        // Returns the same root that was passed to setContent.
        return content3;
    }

    @Override
    public void execute() {
        // Takes the same path as cancelButton.
        cancelAction.perform();
    }

}
