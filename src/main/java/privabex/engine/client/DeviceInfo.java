/*
 * Two static Android helpers with no shared state: one builds a single line that describes the
 * device from android.os.Build fields and the os.version system property, the other tells whether
 * the system reports an active network.
 */
package privabex.engine.client;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Holds only static methods and no fields.
 */
public class DeviceInfo 
{
        public static String describeDevice(Activity activity)
        {
                // Each fixed label is built from a char array and appended just before the value
                // it introduces, so the line reads as label, value, label, value.
                StringBuilder b = new StringBuilder();
                b.append(new String(new char[] {(char)Math.abs(68), (char)Math.abs(101), (char)Math.abs(118), (char)Math.abs(105), (char)Math.abs(99), (char)Math.abs(101), 
                        (char)Math.abs(58), (char)Math.abs(32)}));
                // Build.DEVICE comes first, followed by the model with the product in parentheses.
                b.append(Build.DEVICE);
                b.append(new String(new char[] {
                        (char)Math.abs(44), (char)Math.abs(32), (char)Math.abs(77), (char)Math.abs(111), (char)Math.abs(100), (char)Math.abs(101), (char)Math.abs(108), (char)Math.abs(32), 
                        (char)Math.abs(40), (char)Math.abs(97), (char)Math.abs(110), (char)Math.abs(100), (char)Math.abs(32), (char)Math.abs(80), (char)Math.abs(114), (char)Math.abs(111), 
                        (char)Math.abs(100), (char)Math.abs(117), (char)Math.abs(99), (char)Math.abs(116), (char)Math.abs(41), (char)Math.abs(58), 
                        (char)Math.abs(32)
                }));
                b.append(Build.MODEL);
                b.append(new String(new char[] {
                        (char)Math.abs(32), (char)Math.abs(40)
                }));
                // Placed between the opening and closing parenthesis pieces, so a model M with
                // product P reads "M (P)".
                b.append(Build.PRODUCT);
                b.append(new String(new char[] {
                        (char)Math.abs(41)
                }));
                b.append(new String(new char[] {
                        (char)Math.abs(44), (char)Math.abs(32), (char)Math.abs(77), (char)Math.abs(97), (char)Math.abs(110), (char)Math.abs(117), (char)Math.abs(102), (char)Math.abs(97), 
                        (char)Math.abs(99), (char)Math.abs(116), (char)Math.abs(117), (char)Math.abs(114), (char)Math.abs(101), (char)Math.abs(114), (char)Math.abs(58), (char)Math.abs(32)
                }));
                // Manufacturer follows its own label piece.
                b.append(Build.MANUFACTURER);
                b.append(new String(new char[] {
                        (char)Math.abs(44), (char)Math.abs(32), (char)Math.abs(79), (char)Math.abs(83), (char)Math.abs(32), (char)Math.abs(86), (char)Math.abs(101), (char)Math.abs(114), 
                        (char)Math.abs(115), (char)Math.abs(105), (char)Math.abs(111), (char)Math.abs(110), (char)Math.abs(58), (char)Math.abs(32)
                }));
                // System.getProperty returns null when the property is absent, and
                // StringBuilder.append then adds the text "null" instead of throwing.
                b.append(System.getProperty(new String(new char[] {
                        (char)Math.abs(111), (char)Math.abs(115), (char)Math.abs(46), (char)Math.abs(118), (char)Math.abs(101), (char)Math.abs(114), (char)Math.abs(115), (char)Math.abs(105), 
                        (char)Math.abs(111), (char)Math.abs(110)
                })));
                b.append(new String(new char[] {
                        (char)Math.abs(32), (char)Math.abs(40)
                }));
                // The incremental build value is shown in parentheses right after the OS version.
                b.append(Build.VERSION.INCREMENTAL);
                b.append(new String(new char[] {
                        (char)Math.abs(41), (char)Math.abs(44), (char)Math.abs(32), (char)Math.abs(79), (char)Math.abs(83), (char)Math.abs(32), (char)Math.abs(65), (char)Math.abs(80), 
                        (char)Math.abs(73), (char)Math.abs(32), (char)Math.abs(76), (char)Math.abs(101), (char)Math.abs(118), (char)Math.abs(101), (char)Math.abs(108), (char)Math.abs(58), 
                        (char)Math.abs(32)
                }));
                // SDK_INT is an int, so it is appended as decimal digits, for example 33.
                b.append(Build.VERSION.SDK_INT);

                return b.toString();
        }

        /**
         * Reads ConnectivityManager, which on Android needs the ACCESS_NETWORK_STATE permission.
         */
        public static boolean isNetworkAvailable(Context context) {
                ConnectivityManager connectivityManager 
                         = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 
                // Only the presence of an active NetworkInfo is tested; its connection state is
                // not consulted.
                return activeNetworkInfo != null; 
        }        

        
}
