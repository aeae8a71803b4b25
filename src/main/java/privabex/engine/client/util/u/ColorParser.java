/*
 * Converts colors between three-component integer arrays and "#rrggbb" strings, and parses "#" hex
 * or "rgba(...)" strings into four-float arrays. parseColor delegates to parseColorNormalized,
 * whose hex branch first runs normalizeHex so the fixed substrings 1-3, 3-5 and 5-7 exist and hold
 * hex digits. Every method throws on bad input instead of returning a default.
 */
package privabex.engine.client.util.u;

import java.util.Arrays;

import privabex.engine.client.util.TextUtils;

public class ColorParser
{
    public static String toHexColor(int[] abc)
    {
        if(abc.length != 3)
        {
            throw new IllegalArgumentException(Arrays.toString(abc));
        }
        
        String result = "#";
        
        // Integer.toHexString drops leading zeros, so 8 yields "8"; padding each component to two
        // characters with '0' keeps every component the same width, so the result is always seven
        // characters.
        for(int i = 0; i < abc.length; i++)
        {
            int c = abc[i];
            if(c < 0 || c > 255)
            {
                throw new IllegalArgumentException(Arrays.toString(abc));
            }
            
            result += TextUtils.padTo(Integer.toHexString(c), 2, '0', true);
        }
        
        return result;
    }
    
    public static String normalizeHex(String colorString)
    {
        if(!colorString.startsWith("#")) throw new UnsupportedOperationException("Could not parse color, unrecognized format '" + colorString + "'");
        
        // Padding to seven characters ensures the three substring calls below have enough
        // characters to read, so a short input such as "#f" gets zeros filled in rather than
        // causing an index error.
        String normal = TextUtils.padTo(colorString, 7, '0', false);
        
        // throws if any component is not valid hex
        Integer.parseInt(normal.substring(1, 3), 16);
        Integer.parseInt(normal.substring(3, 5), 16);
        Integer.parseInt(normal.substring(5, 7), 16);
        
        return normal;
    }
    
    public static float[] parseColor(String colorString, float a)
    {
        return parseColorNormalized(colorString, a, true);
    }
    
    public static float[] parseColorNormalized(String colorString, float a, boolean normalized)
    {
        if(colorString.startsWith("#"))
        {
            colorString = normalizeHex(colorString);
            int r = Integer.parseInt(colorString.substring(1, 3), 16);
            int g = Integer.parseInt(colorString.substring(3, 5), 16);
            int b = Integer.parseInt(colorString.substring(5, 7), 16);

            // Normalized output divides each channel by 255, so "#ff8000" gives about {1.0, 0.502,
            // 0.0, a}; the alpha argument passes through unchanged.
            return normalized ? new float[]{r / 255f, g / 255f, b / 255f, a} : new float[]{r, g, b, a};
        }
        else if(colorString.startsWith("rgba("))
        {
            // Takes the text between "rgba(" and the last ")"; with no ")" lastIndexOf returns -1
            // and substring throws, and fewer than four comma-separated parts throw an
            // ArrayIndexOutOfBoundsException below.
            String normal = colorString.substring(5, colorString.lastIndexOf(")"));
            String[] rgba = normal.split(",");

            int r = Integer.parseInt(rgba[0].trim());
            int g = Integer.parseInt(rgba[1].trim());
            int b = Integer.parseInt(rgba[2].trim());
            // In this branch the a argument is ignored and the alpha comes from the string.
            float alpha = Float.parseFloat(rgba[3].trim());

            // Alpha is already a fraction from 0 to 1, so only r, g and b are normalized.
            return normalized ? new float[]{r / 255f, g / 255f, b / 255f, alpha} : new float[]{r, g, b, alpha};
        }

        throw new UnsupportedOperationException("Could not parse color, unrecognized format '" + colorString + "'");
    }
}
