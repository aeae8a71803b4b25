/*
 * Handles the dialog's button. It closes the announcement dialog and, when the toggle is checked,
 * records the announcement id in the filter's suppressed collection and writes that whole
 * collection to the COOKIE_MESSAGES_SUPPRESSED cookie. It then runs the callback held by the
 * filter's holder on every click, so the next step proceeds whether or not the announcement was
 * suppressed.
 */
package privabex.engine.client;

import privabex.engine.client.tasks.prompt.ToggleButton;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;

class AnnouncementDismissAction implements Callback
{
    final AnnouncementDialog dialog;
    final ToggleButton toggle;

    AnnouncementDismissAction(AnnouncementDialog dialog, ToggleButton toggle)
    {
        this.dialog = dialog;
        this.toggle = toggle;
    }

    @Override
    public void perform()
    {
        // The dialog is removed from the screen first, before any bookkeeping or the continuation
        // callback runs.
        this.dialog.removeFromScreen();

        if (this.toggle.getChecked())
        {
            Log.debug((new StringBuilder()).append((new String(new char[] {(char)Math.abs((char)83), (char)Math.abs((char)117), (char)Math.abs(112.0F), (char)Math.abs(112.0F), (char)Math.abs(114.0F), (char)Math.abs(101.0D), (char)Math.abs(115.0D), (char)Math.abs(115.0D), (char)Math.abs(105.0F), (char)Math.abs(110.0F), (char)Math.abs((char)103), (char)Math.abs(32.0F), (char)Math.abs(97L), (char)Math.abs(110.0F), (char)Math.abs(110L), (char)Math.abs((char)111), (char)Math.abs(117L), (char)Math.abs((char)110), (char)Math.abs(99.0F), (char)Math.abs((char)101), (char)Math.abs((char)109), (char)Math.abs((char)101), (char)Math.abs(110.0F), (char)Math.abs(116.0D), (char)Math.abs(32L), (char)Math.abs((char)91)}))).append(this.dialog.announcement).append((new String(new char[] {(char)Math.abs(93.0D), (char)Math.abs(32.0F), (char)Math.abs((char)97), (char)Math.abs(102.0D), (char)Math.abs(116.0F), (char)Math.abs(101.0F), (char)Math.abs(114L), (char)Math.abs(32L), (char)Math.abs(115.0F), (char)Math.abs(104.0F), (char)Math.abs(111), (char)Math.abs(119.0F), (char)Math.abs((char)105), (char)Math.abs((char)110), (char)Math.abs(103L), (char)Math.abs(32L), (char)Math.abs(40L), (char)Math.abs(115.0D), (char)Math.abs((char)117), (char)Math.abs(112), (char)Math.abs(112.0D), (char)Math.abs((char)114), (char)Math.abs(101.0F), (char)Math.abs(115L), (char)Math.abs((char)115), (char)Math.abs(101), (char)Math.abs((char)100), (char)Math.abs(32L), (char)Math.abs(98L), (char)Math.abs(121.0D), (char)Math.abs((char)32), (char)Math.abs(117.0D), (char)Math.abs(115L), (char)Math.abs((char)101), (char)Math.abs(114.0D), (char)Math.abs(41.0D)}))).toString());
            // String.valueOf turns the numeric id into text, so the collection and the cookie hold
            // ids as strings.
            this.dialog.filter.suppressedIds.add(String.valueOf(this.dialog.announcement.getId()));
            // The whole collection is written after the add, so the stored cookie contains the new
            // id together with every id suppressed earlier.
            CookiesUtil.setCookieList(CookiesUtil.EngineCookie.COOKIE_MESSAGES_SUPPRESSED, this.dialog.filter.suppressedIds);
        }

        ((Callback)this.dialog.filter.holder.value).perform();
    }
}
