/*
 * Keeps a registry of sound file paths, turns those paths into cached clips made by the platform,
 * and plays or stops them on request. The path constants are fixed when the class initializes.
 * registerAllAssets wraps each path in an AssetLoader.AssetEntry and stores it by path. loadSound
 * maps a path to its entry and then to a SoundClip from the subclass's createSound, and playSound,
 * stopTrack and setCurrentTrack are built on loadSound. The random* methods choose a path with
 * Math.random and return it without playing it. registerAllAssets must run before any path is
 * played or stopped while sounds are supported, or loadSound throws.
 */
package privabex.engine.client.platform;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.MapOverlay;

/**
 * Registers the game's sound assets, picks random variants and plays or stops them through
 * {@link SoundClip} instances that subclasses create via {@link #createSound(AssetLoader.AssetEntry)}.
 */
public abstract class SoundManager {
    public static int maxChunkSize = 65000;

    /**
     * Music suffix that begins with a slash, so it only becomes a full path after resolvePath puts
     * the sound folder in front, as in "sound" + "/music/music_battle1.mp3". It is the first of
     * four battle suffixes: randomPathTrack picks among them and stopDirTracks stops all four.
     */
    private static final String musicDirOne = new String(new char[] {
            (char)(int)Math.abs('/'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('s'),
            (char)(int)Math.abs('i'),
            (char)(int)Math.abs('c'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('s'),
            (char)(int)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('_'),
            (char)(int)Math.abs('b'),
            (char)(int)Math.abs('a'),
            (char)(int)Math.abs('t'),
            (char)Math.abs('t'),
            (char)(int)Math.abs('l'),
            (char)(int)Math.abs('e'),
            (char)(int)Math.abs('1'),
            (char)(int)Math.abs('.'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Second battle suffix, reached through secondaryDirPath and randomPathTrack. Like the others
     * it is never used on its own, always through resolvePath, so the folder prefix is added in
     * one place.
     */
    private static final String musicDirTwo = new String(new char[] {
            (char)Math.abs('/'),
            (char)Math.abs('m'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('s'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('s'),
            (char)(int)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('_'),
            (char)(int)Math.abs('b'),
            (char)(int)Math.abs('a'),
            (char)Math.abs('t'),
            (char)Math.abs('t'),
            (char)(int)Math.abs('l'),
            (char)(int)Math.abs('e'),
            (char)(int)Math.abs('2'),
            (char)(int)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Third battle suffix, reached through tertiaryDirPath and randomPathTrack, so it is
     * registered and stopped under the same folder that resolvePath picks at the time of each
     * call.
     */
    private static final String musicDirThree = new String(new char[] {
            (char)(int)Math.abs('/'),
            (char)Math.abs('m'),
            (char)(int)Math.abs('u'),
            (char)Math.abs('s'),
            (char)(int)Math.abs('i'),
            (char)Math.abs('c'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('m'),
            (char)(int)Math.abs('u'),
            (char)Math.abs('s'),
            (char)(int)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('_'),
            (char)Math.abs('b'),
            (char)Math.abs('a'),
            (char)(int)Math.abs('t'),
            (char)Math.abs('t'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('3'),
            (char)Math.abs('.'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Fourth battle suffix, reached through quaternaryDirPath and randomPathTrack. randomPathTrack
     * returns it for rolls of 0.75 and above.
     */
    private static final String musicDirFour = new String(new char[] {
            (char)Math.abs('/'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('u'),
            (char)Math.abs('s'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('/'),
            (char)Math.abs('m'),
            (char)Math.abs('u'),
            (char)Math.abs('s'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('_'),
            (char)Math.abs('b'),
            (char)Math.abs('a'),
            (char)Math.abs('t'),
            (char)Math.abs('t'),
            (char)(int)Math.abs('l'),
            (char)(int)Math.abs('e'),
            (char)Math.abs('4'),
            (char)Math.abs('.'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Suffix that trackPathI resolves. It is registered once and stopped by stopAllTracks, but
     * randomPathTrack never returns it.
     */
    private static final String musicDirFive = new String(new char[] {
            (char)Math.abs('/'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('s'),
            (char)Math.abs('i'),
            (char)(int)Math.abs('c'),
            (char)Math.abs('/'),
            (char)Math.abs('m'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('s'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('_'),
            (char)Math.abs('i'),
            (char)(int)Math.abs('n'),
            (char)Math.abs('t'),
            (char)Math.abs('r'),
            (char)Math.abs('o'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Suffix that trackPathJ resolves. Like musicDirFive it is outside the random battle pool, and
     * stopAllTracks stops it after the four battle tracks.
     */
    private static final String musicDirSix = new String(new char[] {
            (char)Math.abs('/'),
            (char)Math.abs('m'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('s'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('m'),
            (char)Math.abs('u'),
            (char)Math.abs('s'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('_'),
            (char)Math.abs('d'),
            (char)Math.abs('e'),
            (char)(int)Math.abs('a'),
            (char)Math.abs('t'),
            (char)Math.abs('h'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)(int)Math.abs('3')
    });

    /**
     * Effect paths start with "sound/fx/" and are used as they stand, with no resolvePath, so
     * their registry keys stay the same whatever hasOfflineAccess returns. This path, assetPathTwo
     * and assetPathThree are registered with the one-argument AssetEntry constructor. No random
     * method returns any of the seven assetPath constants, so a caller plays one by passing the
     * constant to playSound.
     */
    public static final String assetPathOne = new String(new char[] {
            (char)(int)Math.abs('s'),
            (char)Math.abs('o'),
            (char)(int)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('g'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)(int)Math.abs('1'),
            (char)Math.abs('_'),
            (char)Math.abs('2'),
            (char)Math.abs('2'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Registered right after assetPathOne with the same one-argument constructor and the same
     * distributor.
     */
    public static final String assetPathTwo = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)(int)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('l'),
            (char)Math.abs('o'),
            (char)(int)Math.abs('a'),
            (char)Math.abs('d'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Last of the three assetPath constants registered with the one-argument constructor; the four
     * that follow use the four-argument form.
     */
    public static final String assetPathThree = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)(int)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('r'),
            (char)Math.abs('e'),
            (char)Math.abs('l'),
            (char)Math.abs('o'),
            (char)Math.abs('a'),
            (char)Math.abs('d'),
            (char)Math.abs('1'),
            (char)Math.abs('_'),
            (char)Math.abs('4'),
            (char)Math.abs('4'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * First path registered with the four-argument constructor, passing null, true and null after
     * the path.
     */
    public static final String assetPathFour = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('o'),
            (char)Math.abs('t'),
            (char)Math.abs('g'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('n'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Registered with the four-argument form and true. Its key is this string exactly, so callers
     * must pass the constant itself, not a rebuilt copy with different text.
     */
    public static final String assetPathFive = new String(new char[] {
            (char)Math.abs('s'),
            (char)(int)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)(int)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('o'),
            (char)Math.abs('t'),
            (char)Math.abs('g'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('p'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('f'),
            (char)Math.abs('a'),
            (char)Math.abs('s'),
            (char)(int)Math.abs('t'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Registered with the four-argument form and true, and like the other assetPath constants it
     * is looked up only by its exact text.
     */
    public static final String assetPathSix = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('o'),
            (char)Math.abs('t'),
            (char)Math.abs('g'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('p'),
            (char)Math.abs('u'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('s'),
            (char)Math.abs('l'),
            (char)Math.abs('o'),
            (char)Math.abs('w'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Last assetPath constant, registered with the four-argument form and true just before the
     * engineTrack group.
     */
    public static final String assetPathSeven = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('m'),
            (char)Math.abs('a'),
            (char)Math.abs('c'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('n'),
            (char)Math.abs('e'),
            (char)Math.abs('g'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('1'),
            (char)Math.abs('5'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * engineTrackA to engineTrackF are the six paths randomMaleGruntSound chooses from. This one
     * is the fallback for rolls of 0.85 and above, a 15% share against 17% for each of the other
     * five.
     */
    public static final String engineTrackF = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('g'),
            (char)Math.abs('r'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('t'),
            (char)(int)Math.abs('_'),
            (char)Math.abs('m'),
            (char)Math.abs('a'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('1'),
            (char)(int)Math.abs('.'),
            (char)(int)Math.abs('m'),
            (char)(int)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Returned by randomMaleGruntSound for rolls below 0.17, the first threshold it tests.
     */
    public static final String engineTrackA = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('g'),
            (char)Math.abs('r'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('n'),
            (char)(int)Math.abs('t'),
            (char)(int)Math.abs('_'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('a'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('2'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Returned for rolls in [0.17, 0.34).
     */
    public static final String engineTrackB = new String(new char[] {
            (char)(int)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('g'),
            (char)Math.abs('r'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('t'),
            (char)Math.abs('_'),
            (char)Math.abs('m'),
            (char)Math.abs('a'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('3'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Returned for rolls in [0.34, 0.51); a roll of 0.40 lands here.
     */
    public static final String engineTrackC = new String(new char[] {
            (char)Math.abs('s'),
            (char)(int)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('g'),
            (char)Math.abs('r'),
            (char)(int)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('t'),
            (char)Math.abs('_'),
            (char)Math.abs('m'),
            (char)Math.abs('a'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('4'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Returned for rolls in [0.51, 0.68).
     */
    public static final String engineTrackD = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('g'),
            (char)Math.abs('r'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('t'),
            (char)Math.abs('_'),
            (char)Math.abs('m'),
            (char)Math.abs('a'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('5'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Returned for rolls in [0.68, 0.85), the last explicit band before engineTrackF.
     */
    public static final String engineTrackE = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('g'),
            (char)Math.abs('r'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)(int)Math.abs('t'),
            (char)Math.abs('_'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('a'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('6'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * ambientTrackA to ambientTrackD are the four paths randomDeathSound returns, each with a
     * quarter of Math.random's [0, 1) range. This one covers rolls below 0.25.
     */
    public static final String ambientTrackA = new String(new char[] {
            (char)(int)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('i'),
            (char)Math.abs('e'),
            (char)(int)Math.abs('1'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Returned by randomDeathSound for rolls in [0.25, 0.5).
     */
    public static final String ambientTrackB = new String(new char[] {
            (char)Math.abs('s'),
            (char)(int)Math.abs('o'),
            (char)(int)Math.abs('u'),
            (char)Math.abs('n'),
            (char)(int)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)(int)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('i'),
            (char)Math.abs('e'),
            (char)Math.abs('2'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Returned for rolls in [0.5, 0.75); a roll of 0.6 ends here.
     */
    public static final String ambientTrackC = new String(new char[] {
            (char)(int)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('d'),
            (char)Math.abs('i'),
            (char)(int)Math.abs('e'),
            (char)Math.abs('3'),
            (char)Math.abs('.'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Fallback of randomDeathSound for rolls of 0.75 and above.
     */
    public static final String ambientTrackD = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('i'),
            (char)Math.abs('e'),
            (char)Math.abs('4'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Registered with the four-argument constructor and true. No random method returns it, so it
     * plays only when a caller passes it directly.
     */
    public static final String ambientBridgeTrack = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('b'),
            (char)Math.abs('o'),
            (char)Math.abs('d'),
            (char)Math.abs('y'),
            (char)Math.abs('f'),
            (char)(int)Math.abs('a'),
            (char)Math.abs('l'),
            (char)Math.abs('l'),
            (char)Math.abs('o'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('i'),
            (char)Math.abs('r'),
            (char)Math.abs('t'),
            (char)Math.abs('0'),
            (char)Math.abs('2'),
            (char)(int)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)(int)Math.abs('3')
    });
    /**
     * Registered like ambientBridgeTrack and likewise returned by no random method here.
     */
    public static final String ambientLoopTrack = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('m'),
            (char)Math.abs('o'),
            (char)Math.abs('n'),
            (char)Math.abs('e'),
            (char)Math.abs('y'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Copied from GameConstants while this class initializes and registered with the one-argument
     * AssetEntry constructor. Its text is whatever that constant holds, so its registry key is
     * defined there.
     */
    public static final String sharedTrackAlpha = GameConstants.SHARED_TRACK_ALPHA;
    /**
     * Taken from GameConstants and registered after the three inline fx paths, with the
     * one-argument constructor.
     */
    public static final String sharedTrackBeta = GameConstants.SHARED_TRACK_BETA;
    /**
     * Taken from GameConstants and registered with the one-argument constructor, after
     * sharedTrackAlpha.
     */
    public static final String sharedTrackGamma = GameConstants.SHARED_TRACK_GAMMA;
    /**
     * Taken from GameConstants. It is the first shared path registerAllAssets adds, ahead of the
     * inline bullet, electric-arcs and grass paths.
     */
    public static final String sharedTrackDelta = GameConstants.SHARED_TRACK_DELTA;
    /**
     * Taken from GameConstants and registered with the one-argument constructor.
     */
    public static final String sharedTrackEpsilon = GameConstants.SHARED_TRACK_EPSILON;
    /**
     * Written here rather than in GameConstants, but registered the same way as the shared
     * constants, with the one-argument constructor.
     */
    public static final String sharedTrackZeta = new String(new char[]{
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)(int)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('l'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('a'),
            (char)(int)Math.abs('r'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Written here and registered with the one-argument constructor, after sharedTrackGamma.
     */
    public static final String sharedTrackEta = new String(new char[]{
            (char)Math.abs('s'),
            (char)(int)Math.abs('o'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('p'),
            (char)Math.abs('h'),
            (char)Math.abs('o'),
            (char)(int)Math.abs('n'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('r'),
            (char)Math.abs('i'),
            (char)Math.abs('n'),
            (char)(int)Math.abs('g'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * menuTrackA to menuTrackG form the crowd panic pool in randomCrowdPanicSound. Index 0 is this
     * path, and indexes 1 to 6 follow in the order B, C, D, E, F, G, not in declaration order.
     */
    public static final String menuTrackA = new String(new char[] {
            (char)Math.abs('s'),
            (char)(int)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)(int)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('F'),
            (char)Math.abs('_'),
            (char)Math.abs('C'),
            (char)(int)Math.abs('a'),
            (char)Math.abs('l'),
            (char)Math.abs('l'),
            (char)Math.abs('9'),
            (char)Math.abs('1'),
            (char)Math.abs('1'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Index 6, the final else branch of randomCrowdPanicSound, so it is the variant left out when
     * skipLast is true; it is declared second but selected last.
     */
    public static final String menuTrackG = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('F'),
            (char)(int)Math.abs('_'),
            (char)Math.abs('H'),
            (char)Math.abs('e'),
            (char)Math.abs('G'),
            (char)Math.abs('o'),
            (char)Math.abs('t'),
            (char)(int)Math.abs('t'),
            (char)(int)Math.abs('a'),
            (char)Math.abs('G'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('n'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)(int)Math.abs('3')
    });
    /**
     * Index 1 of the crowd panic pool.
     */
    public static final String menuTrackB = new String(new char[] {
            (char)(int)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)(int)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('F'),
            (char)(int)Math.abs('_'),
            (char)(int)Math.abs('H'),
            (char)Math.abs('e'),
            (char)Math.abs('l'),
            (char)Math.abs('p'),
            (char)(int)Math.abs('.'),
            (char)Math.abs('m'),
            (char)(int)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Index 2 of the crowd panic pool.
     */
    public static final String menuTrackC = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('F'),
            (char)Math.abs('_'),
            (char)Math.abs('O'),
            (char)Math.abs('h'),
            (char)Math.abs('M'),
            (char)Math.abs('y'),
            (char)Math.abs('G'),
            (char)Math.abs('o'),
            (char)Math.abs('d'),
            (char)Math.abs('2'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
  /**
   * Index 3 of the crowd panic pool.
   */
  public static final String menuTrackD = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('M'),
            (char)Math.abs('_'),
            (char)Math.abs('H'),
            (char)Math.abs('e'),
            (char)Math.abs('l'),
            (char)Math.abs('p'),
            (char)Math.abs('S'),
            (char)Math.abs('o'),
            (char)Math.abs('m'),
            (char)Math.abs('e'),
            (char)Math.abs('b'),
            (char)Math.abs('o'),
            (char)Math.abs('d'),
            (char)Math.abs('y'),
            (char)Math.abs('H'),
            (char)Math.abs('e'),
            (char)Math.abs('l'),
            (char)Math.abs('p'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Index 4 of the crowd panic pool.
     */
    public static final String menuTrackE = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('M'),
            (char)Math.abs('_'),
            (char)Math.abs('O'),
            (char)Math.abs('h'),
            (char)Math.abs('M'),
            (char)Math.abs('y'),
            (char)(int)Math.abs('G'),
            (char)Math.abs('o'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Index 5, the highest index that can come up when skipLast is true.
     */
    public static final String menuTrackF = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('S'),
            (char)Math.abs('c'),
            (char)Math.abs('r'),
            (char)Math.abs('e'),
            (char)Math.abs('a'),
            (char)Math.abs('m'),
            (char)Math.abs('s'),
            (char)(int)Math.abs('_'),
            (char)Math.abs('F'),
            (char)Math.abs('_'),
            (char)Math.abs('1'),
            (char)(int)Math.abs('-'),
            (char)Math.abs('1'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Registered with the four-argument form and true. No random method returns it, so it plays
     * only when a caller passes it.
     */
    public static final String hudTrackF = new String(new char[] {
            (char)Math.abs('s'),
            (char)(int)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('p'),
            (char)Math.abs('o'),
            (char)(int)Math.abs('l'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('e'),
            (char)(int)Math.abs('_'),
            (char)(int)Math.abs('o'),
            (char)(int)Math.abs('f'),
            (char)(int)Math.abs('f'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('e'),
            (char)Math.abs('r'),
            (char)(int)Math.abs('d'),
            (char)Math.abs('o'),
            (char)Math.abs('w'),
            (char)Math.abs('n'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Registered with the four-argument form and true and returned by no random method; callers
     * refer to it directly.
     */
    public static final String combatTrack = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('p'),
            (char)Math.abs('o'),
            (char)Math.abs('l'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('o'),
            (char)Math.abs('f'),
            (char)Math.abs('f'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('e'),
            (char)Math.abs('r'),
            (char)Math.abs('i'),
            (char)Math.abs('n'),
            (char)Math.abs('p'),
            (char)Math.abs('u'),
            (char)Math.abs('r'),
            (char)Math.abs('s'),
            (char)Math.abs('u'),
            (char)Math.abs('i'),
            (char)Math.abs('t'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Registered with the four-argument form and true; no random method here returns it.
     */
    public static final String battleTrack = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('p'),
            (char)Math.abs('o'),
            (char)Math.abs('l'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('o'),
            (char)Math.abs('t'),
            (char)Math.abs('s'),
            (char)Math.abs('f'),
            (char)Math.abs('i'),
            (char)Math.abs('r'),
            (char)Math.abs('e'),
            (char)Math.abs('d'),
            (char)Math.abs('2'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Registered with the four-argument form and true; no random method here returns it.
     */
    public static final String pauseTrack = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('p'),
            (char)Math.abs('o'),
            (char)Math.abs('l'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('s'),
            (char)Math.abs('u'),
            (char)Math.abs('s'),
            (char)Math.abs('p'),
            (char)Math.abs('e'),
            (char)Math.abs('c'),
            (char)Math.abs('t'),
            (char)Math.abs('i'),
            (char)Math.abs('n'),
            (char)Math.abs('c'),
            (char)Math.abs('u'),
            (char)Math.abs('s'),
            (char)Math.abs('t'),
            (char)Math.abs('o'),
            (char)Math.abs('d'),
            (char)Math.abs('y'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * hudTrackA to hudTrackD are the four choices of randomBodyHitSound, each taking a quarter of
     * Math.random's range. This one covers rolls below 0.25.
     */
    public static final String hudTrackA = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('v'),
            (char)(int)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('b'),
            (char)Math.abs('o'),
            (char)Math.abs('d'),
            (char)Math.abs('y'),
            (char)Math.abs('_'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('t'),
            (char)Math.abs('1'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Returned by randomBodyHitSound for rolls in [0.25, 0.5).
     */
    public static final String hudTrackB = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('b'),
            (char)Math.abs('o'),
            (char)Math.abs('d'),
            (char)Math.abs('y'),
            (char)Math.abs('_'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('t'),
            (char)Math.abs('2'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Returned by randomBodyHitSound for rolls in [0.5, 0.75).
     */
    public static final String hudTrackC = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('b'),
            (char)Math.abs('o'),
            (char)Math.abs('d'),
            (char)Math.abs('y'),
            (char)Math.abs('_'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('t'),
            (char)Math.abs('3'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Fallback of randomBodyHitSound for rolls of 0.75 and above.
     */
    public static final String hudTrackD = new String(new char[]{
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('b'),
            (char)Math.abs('o'),
            (char)Math.abs('d'),
            (char)Math.abs('y'),
            (char)Math.abs('_'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('t'),
            (char)Math.abs('4'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Registered like the body-hit paths, but randomTireScreechSound does not pick it; its three
     * choices are uiTrackA to uiTrackC.
     */
    public static final String hudTrackE = new String(new char[]{
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)(int)Math.abs('x'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('t'),
            (char)Math.abs('i'),
            (char)Math.abs('r'),
            (char)Math.abs('e'),
            (char)Math.abs('s'),
            (char)Math.abs('c'),
            (char)Math.abs('r'),
            (char)Math.abs('e'),
            (char)Math.abs('e'),
            (char)Math.abs('c'),
            (char)Math.abs('h'),
            (char)Math.abs('_'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('o'),
            (char)Math.abs('r'),
            (char)Math.abs('t'),
            (char)Math.abs('1'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
  /**
   * First of the three paths randomTireScreechSound returns, for rolls below 0.33.
   */
  public static final String uiTrackA = new String(new char[]{
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)(int)Math.abs('/'),
            (char)(int)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('t'),
            (char)Math.abs('i'),
            (char)Math.abs('r'),
            (char)Math.abs('e'),
            (char)Math.abs('s'),
            (char)Math.abs('c'),
            (char)Math.abs('r'),
            (char)Math.abs('e'),
            (char)Math.abs('e'),
            (char)Math.abs('c'),
            (char)Math.abs('h'),
            (char)Math.abs('_'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('o'),
            (char)Math.abs('r'),
            (char)Math.abs('t'),
            (char)Math.abs('2'),
            (char)Math.abs('.'),
            (char)(int)Math.abs('m'),
            (char)(int)Math.abs('p'),
            (char)(int)Math.abs('3')
    });
    /**
     * Returned by randomTireScreechSound for rolls in [0.33, 0.66).
     */
    public static final String uiTrackB = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('n'),
            (char)(int)Math.abs('d'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('f'),
            (char)Math.abs('x'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('t'),
            (char)Math.abs('i'),
            (char)(int)Math.abs('r'),
            (char)Math.abs('e'),
            (char)Math.abs('s'),
            (char)Math.abs('c'),
            (char)(int)Math.abs('r'),
            (char)Math.abs('e'),
            (char)Math.abs('e'),
            (char)Math.abs('c'),
            (char)Math.abs('h'),
            (char)Math.abs('_'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('o'),
            (char)Math.abs('r'),
            (char)Math.abs('t'),
            (char)Math.abs('3'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)(int)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Fallback of randomTireScreechSound, taking the remaining 34% of rolls.
     */
    public static final String uiTrackC = new String(new char[]{
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)(int)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)(int)Math.abs('f'),
            (char)Math.abs('x'),
            (char)(int)Math.abs('/'),
            (char)(int)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('t'),
            (char)Math.abs('i'),
            (char)Math.abs('r'),
            (char)Math.abs('e'),
            (char)Math.abs('s'),
            (char)Math.abs('c'),
            (char)Math.abs('r'),
            (char)Math.abs('e'),
            (char)Math.abs('e'),
            (char)Math.abs('c'),
            (char)Math.abs('h'),
            (char)Math.abs('_'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('o'),
            (char)Math.abs('r'),
            (char)(int)Math.abs('t'),
            (char)Math.abs('4'),
            (char)Math.abs('.'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * lobbyTrackA to lobbyTrackC are the choices of randomSmallCrashSound. This one is returned
     * for rolls below 0.33.
     */
    public static final String lobbyTrackA = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('c'),
            (char)(int)Math.abs('r'),
            (char)Math.abs('a'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('_'),
            (char)(int)Math.abs('s'),
            (char)Math.abs('m'),
            (char)Math.abs('a'),
            (char)Math.abs('l'),
            (char)Math.abs('l'),
            (char)Math.abs('1'),
            (char)(int)Math.abs('.'),
            (char)(int)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Returned by randomSmallCrashSound for rolls in [0.33, 0.66).
     */
    public static final String lobbyTrackB = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)(int)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)(int)Math.abs('_'),
            (char)Math.abs('c'),
            (char)Math.abs('r'),
            (char)Math.abs('a'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('_'),
            (char)Math.abs('s'),
            (char)Math.abs('m'),
            (char)Math.abs('a'),
            (char)Math.abs('l'),
            (char)Math.abs('l'),
            (char)Math.abs('2'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Fallback of randomSmallCrashSound. It is also the first entry tagged with laterDistributor,
     * the second read of AssetLoader.soundType.
     */
    public static final String lobbyTrackC = new String(new char[] {
            (char)(int)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('c'),
            (char)Math.abs('r'),
            (char)Math.abs('a'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('_'),
            (char)Math.abs('s'),
            (char)Math.abs('m'),
            (char)Math.abs('a'),
            (char)Math.abs('l'),
            (char)Math.abs('l'),
            (char)Math.abs('3'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * shopTrackA to shopTrackC are the choices of randomBigCrashSound. This one is returned for
     * rolls below 0.33.
     */
    public static final String shopTrackA = new String(new char[] {
            (char)(int)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('c'),
            (char)Math.abs('r'),
            (char)Math.abs('a'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('_'),
            (char)Math.abs('b'),
            (char)(int)Math.abs('i'),
            (char)Math.abs('g'),
            (char)Math.abs('1'),
            (char)(int)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Returned by randomBigCrashSound for rolls in [0.33, 0.66).
     */
    public static final String shopTrackB = new String(new char[] {
            (char)(int)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('c'),
            (char)Math.abs('r'),
            (char)Math.abs('a'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('_'),
            (char)Math.abs('b'),
            (char)Math.abs('i'),
            (char)Math.abs('g'),
            (char)Math.abs('2'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Fallback of randomBigCrashSound for rolls of 0.66 and above, a 34% share.
     */
    public static final String shopTrackC = new String(new char[] {
            (char)(int)Math.abs('s'),
            (char)(int)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('v'),
            (char)(int)Math.abs('e'),
            (char)Math.abs('h'),
            (char)(int)Math.abs('i'),
            (char)Math.abs('c'),
            (char)(int)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('c'),
            (char)(int)Math.abs('r'),
            (char)Math.abs('a'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)Math.abs('_'),
            (char)(int)Math.abs('b'),
            (char)(int)Math.abs('i'),
            (char)(int)Math.abs('g'),
            (char)Math.abs('3'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * raceTrackA to raceTrackC are the choices of randomScrapeSound. This one is returned for
     * rolls below 0.33.
     */
    public static final String raceTrackA = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('s'),
            (char)Math.abs('c'),
            (char)Math.abs('r'),
            (char)Math.abs('a'),
            (char)Math.abs('p'),
            (char)Math.abs('e'),
            (char)Math.abs('1'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Returned by randomScrapeSound for rolls in [0.33, 0.66).
     */
    public static final String raceTrackB = new String(new char[] {
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('s'),
            (char)Math.abs('c'),
            (char)Math.abs('r'),
            (char)Math.abs('a'),
            (char)Math.abs('p'),
            (char)Math.abs('e'),
            (char)Math.abs('2'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Fallback of randomScrapeSound for rolls of 0.66 and above.
     */
    public static final String raceTrackC = new String(new char[] {
            (char)Math.abs('s'),
            (char)(int)Math.abs('o'),
            (char)(int)Math.abs('u'),
            (char)(int)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)(int)Math.abs('f'),
            (char)Math.abs('x'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('s'),
            (char)Math.abs('c'),
            (char)Math.abs('r'),
            (char)Math.abs('a'),
            (char)Math.abs('p'),
            (char)Math.abs('e'),
            (char)Math.abs('3'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Registered with laterDistributor and the four-argument form. No random method returns it.
     */
    public static final String garageTrack = new String(new char[] {
            (char)Math.abs('s'),
            (char)(int)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)Math.abs('v'),
            (char)Math.abs('e'),
            (char)Math.abs('h'),
            (char)Math.abs('i'),
            (char)Math.abs('c'),
            (char)Math.abs('l'),
            (char)Math.abs('e'),
            (char)Math.abs('_'),
            (char)Math.abs('d'),
            (char)Math.abs('o'),
            (char)Math.abs('o'),
            (char)Math.abs('r'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });
    /**
     * Read from the VehicleType constant while this class initializes, so its text, and so its
     * registry key, is whatever VehicleType.getSoundPath returns at that moment.
     */
    public static final String standardHatchbackTrack = VehicleType.STANDARD_HATCHBACK.getSoundPath();

    /**
     * Read from VehicleType at class initialization and registered like a literal path with
     * laterDistributor.
     */
    public static final String luxurySuvTrack = VehicleType.LUXURY_SUV.getSoundPath();

    /**
     * Read from VehicleType at class initialization. If two vehicle types returned the same path,
     * the later registration would replace the earlier one in the registry.
     */
    public static final String sportsCarTrack = VehicleType.SPORTS_CAR.getSoundPath();

    /**
     * Registered with laterDistributor and the four-argument form with true. No random method
     * returns it.
     */
    public static final String vehicleTrackD = new String(new char[]{
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)(int)Math.abs('x'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('e'),
            (char)(int)Math.abs('n'),
            (char)Math.abs('g'),
            (char)Math.abs('i'),
            (char)(int)Math.abs('n'),
            (char)Math.abs('e'),
            (char)Math.abs('-'),
            (char)Math.abs('r'),
            (char)Math.abs('e'),
            (char)Math.abs('v'),
            (char)(int)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)(int)Math.abs('3')
    });

    /**
     * Registered with the four-argument form. Its entry differs from its neighbours in the third
     * constructor argument, as registerAllAssets shows.
     */
    public static final String vehicleTrackE = new String(new char[]{
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('f'),
            (char)(int)Math.abs('x'),
            (char)(int)Math.abs('/'),
            (char)Math.abs('c'),
            (char)(int)Math.abs('a'),
            (char)Math.abs('r'),
            (char)Math.abs('t'),
            (char)Math.abs('r'),
            (char)Math.abs('i'),
            (char)(int)Math.abs('d'),
            (char)Math.abs('g'),
            (char)Math.abs('e'),
            (char)Math.abs('-'),
            (char)Math.abs('p'),
            (char)Math.abs('i'),
            (char)Math.abs('s'),
            (char)Math.abs('t'),
            (char)Math.abs('o'),
            (char)(int)Math.abs('l'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)(int)Math.abs('3')
    });

    /**
     * Last path registerAllAssets adds, with laterDistributor and true.
     */
    public static final String vehicleTrackF = new String(new char[]{
            (char)Math.abs('s'),
            (char)Math.abs('o'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('d'),
            (char)Math.abs('/'),
            (char)Math.abs('f'),
            (char)Math.abs('x'),
            (char)Math.abs('/'),
            (char)(int)Math.abs('c'),
            (char)Math.abs('a'),
            (char)(int)Math.abs('r'),
            (char)Math.abs('t'),
            (char)Math.abs('r'),
            (char)Math.abs('i'),
            (char)Math.abs('d'),
            (char)Math.abs('g'),
            (char)Math.abs('e'),
            (char)Math.abs('-'),
            (char)Math.abs('s'),
            (char)Math.abs('h'),
            (char)(int)Math.abs('o'),
            (char)Math.abs('t'),
            (char)Math.abs('g'),
            (char)Math.abs('u'),
            (char)Math.abs('n'),
            (char)Math.abs('.'),
            (char)Math.abs('m'),
            (char)Math.abs('p'),
            (char)Math.abs('3')
    });

    /**
     * Prefixes a music path with the sound folder chosen by {@link MapScreen#hasOfflineAccess()}.
     */
    private String resolvePath(String suffix) {
        // Example: with hasOfflineAccess() true, musicDirOne becomes
        // "sound/music/music_battle1.mp3"; with false, "sound_medium/music/music_battle1.mp3". The
        // check runs on every call, so the key registerAllAssets stored and a path worked out
        // later match only while hasOfflineAccess gives the same answer. If it changes after
        // registration, loadSound cannot find the new path and throws.
        return new StringBuilder()
                .append(MapScreen.hasOfflineAccess() ?
                        new String(new char[] { 's','o','u','n','d' }) :
                        new String(new char[] { 's','o','u','n','d','_','m','e','d','i','u','m' }))
                .append(suffix)
                .toString();
    }

    /**
     * Full path of the first battle track under the current folder choice. Both registration and
     * stopDirTracks call this helper, so both build the path through the same resolvePath.
     */
    private String primaryDirPath() {
        return resolvePath(musicDirOne);
    }

    /**
     * Same as primaryDirPath for musicDirTwo; registration and stopDirTracks both use it.
     */
    private String secondaryDirPath() {
        return resolvePath(musicDirTwo);
    }

    /**
     * Same as primaryDirPath for musicDirThree.
     */
    private String tertiaryDirPath() {
        return resolvePath(musicDirThree);
    }

    /**
     * Same as primaryDirPath for musicDirFour, the last of the paths stopDirTracks stops.
     */
    private String quaternaryDirPath() {
        return resolvePath(musicDirFour);
    }

    /**
     * Returns a new String built from a zero-length char array; its only caller is the rootDir
     * initializer.
     */
    private String emptyString() {
        return new String(new char[]{});
    }

    /**
     * registerAllAssets puts this in front of every path before the path becomes a key, but
     * loadSound and every play or stop call look up the caller's path unchanged. Changing this
     * value therefore means adding the same prefix on the lookup side.
     */
    private final String rootDir = emptyString();

    /**
     * Registry from path string to entry. Only addAsset writes to it; loadSound reads it and
     * getAllAssets exposes its values. As a plain HashMap it does no synchronization of its own.
     */
    private Map<String, AssetLoader.AssetEntry> assetsByName = new HashMap<String, AssetLoader.AssetEntry>();

    /**
     * The key is the entry's own getPath(), so registering two entries with the same path keeps
     * only the later one in the registry.
     */
    private void addAsset(AssetLoader.AssetEntry asset) {
        assetsByName.put(asset.getPath(), asset);
    }

    /**
     * Clip cache per entry, filled lazily by loadSound. Nothing in this class removes from it, so
     * a clip stays cached for the life of the manager once created.
     */
    private Map<AssetLoader.AssetEntry, SoundClip> soundsByAsset = new HashMap<AssetLoader.AssetEntry, SoundClip>();

    /**
     * The track last started through setCurrentTrack, or null before the first.
     */
    private String currentTrack;

    /**
     * Returns the stored path even when playSound skipped playing it because of offline mode or
     * missing sound support.
     */
    public String getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Makes path the current track: the previous current track is stopped and path started. A
     * null path only stops the previous one.
     */
    public void setCurrentTrack(String path) {
        // Because the old track is stopped first, passing the path that is already current
        // restarts it: with currentTrack "a", setCurrentTrack("a") calls stopTrack("a") and then
        // playSound("a").
        if (currentTrack != null) {
            stopTrack(currentTrack);
        }
        // Set before playSound runs, so if loading the new path throws, currentTrack already names
        // it and the next call will try to stop it.
        currentTrack = path;
        if (path != null) {
            playSound(path);
        }
    }

    /**
     * Works out the four battle paths again through resolvePath and stops each in turn. While
     * sounds are supported, a path that is not registered makes loadSound throw, which skips the
     * remaining stops, because stopTrackAfter catches errors only from the clip's stop.
     */
    public void stopDirTracks() {
        stopTrack(primaryDirPath());
        stopTrack(secondaryDirPath());
        stopTrack(tertiaryDirPath());
        stopTrack(quaternaryDirPath());
    }

    /**
     * Stops the four battle tracks and then the paths from trackPathJ and trackPathI. It leaves
     * currentTrack as it is, so a later setCurrentTrack still stops that recorded path again.
     */
    public void stopAllTracks() {
        stopDirTracks();
        stopTrack(trackPathJ());
        stopTrack(trackPathI());
    }

    /**
     * Shorthand that draws from all seven crowd panic variants.
     */
    public String randomCrowdPanicSound() {
        return randomCrowdPanicSound(false);
    }

    /**
     * Selects one of the crowd panic sounds at random.
     *
     * @param skipLast true to exclude the final variant from the selection pool
     */
    public String randomCrowdPanicSound(boolean skipLast) {
        // With skipLast false, maxBound is 6, so trackIndex runs over 0..6 and each of the seven
        // paths has a 1/7 chance.
        int maxBound = (skipLast ? 6 : 7) - 1;
        // Scaling r in [0,1) by maxBound + 1 and truncating gives each index 0..maxBound an equal
        // share. With skipLast, maxBound is 5 and the final else branch (menuTrackG) is never
        // reached.
        int trackIndex = (int)(Math.random() * (maxBound + 1));
        String selectedTrack;
        if (trackIndex == 0) {
            selectedTrack = menuTrackA;
        } else if (trackIndex == 1) {
            selectedTrack = menuTrackB;
        } else if (trackIndex == 2) {
            selectedTrack = menuTrackC;
        } else if (trackIndex == 3) {
            selectedTrack = menuTrackD;
        } else if (trackIndex == 4) {
            selectedTrack = menuTrackE;
        } else if (trackIndex == 5) {
            selectedTrack = menuTrackF;
        } else {
            selectedTrack = menuTrackG;
        }
        // Logs the chosen path at debug level, in single quotes, before returning it, so each pick
        // leaves a trace.
        Log.debug(new String(new char[] {
                'G', 'e', 't', 't','i','n','g', ' ', 'c','r','o','w','d', ' ', 'p','a','n','i','c', ' ', 's','o','u','n','d', ' ', '\''
        }) + selectedTrack + new String(new char[] { '\'' }));
        return selectedTrack;
    }

    /**
     * Picks one of the death sounds at random.
     */
    public String randomDeathSound() {
        // Math.random gives values in [0, 1), and the three cut points split that range into four
        // equal quarters. A roll of 0.6 fails the first two tests and returns ambientTrackC.
        double termination = Math.random();
        if (termination < 0.25) {
            return ambientTrackA;
        }
        if (termination < 0.5) {
            return ambientTrackB;
        }
        if (termination < 0.75) {
            return ambientTrackC;
        }
        return ambientTrackD;
    }

    /**
     * Picks one of the male grunt sounds at random.
     */
    public String randomMaleGruntSound() {
        // The cut points rise by 0.17, so engineTrackA to engineTrackE get 17% each and
        // engineTrackF takes the rest, 0.85 up to 1, which is 15%. A roll of 0.40 is not below
        // 0.34 but is below 0.51, so it returns engineTrackC.
        double termination = Math.random();
        if (termination < 0.17) {
            return engineTrackA;
        }
        if (termination < 0.34) {
            return engineTrackB;
        }
        if (termination < 0.51) {
            return engineTrackC;
        }
        if (termination < 0.68) {
            return engineTrackD;
        }
        if (termination < 0.85) {
            return engineTrackE;
        }
        return engineTrackF;
    }

    /**
     * Picks one of the battle music tracks at random.
     */
    public String randomPathTrack() {
        // Only the suffix is chosen here; resolvePath adds the folder at the end, so the result
        // equals what primaryDirPath and the other three helpers return for the same suffix under
        // the same hasOfflineAccess answer. A roll of 0.3 picks musicDirTwo.
        double termination = Math.random();
        String pathSegment;
        if (termination < 0.25) {
            pathSegment = musicDirOne;
        } else if (termination < 0.5) {
            pathSegment = musicDirTwo;
        } else if (termination < 0.75) {
            pathSegment = musicDirThree;
        } else {
            pathSegment = musicDirFour;
        }
        return resolvePath(pathSegment);
    }

    /**
     * Full path for musicDirSix. Registration and stopAllTracks both call it, so they agree only
     * if hasOfflineAccess has not changed between the two calls.
     */
    public String trackPathJ() {
        return resolvePath(musicDirSix);
    }

    /**
     * Full path for musicDirFive, worked out fresh on each call just like trackPathJ.
     */
    public String trackPathI() {
        return resolvePath(musicDirFive);
    }

    /**
     * Returns the already instantiated {@link SoundClip} for the given registered resource path, creating and caching
     * it the first time it is requested. Names ending in {@code .wav} are looked up as {@code .mp3}.
     */
    public final SoundClip loadSound(String filename) {
        // String.replace swaps every occurrence, not only one at the end, so "a.wav.wav" becomes
        // "a.mp3.mp3"; a path already ending in .mp3 passes through unchanged. A null filename
        // throws a NullPointerException here.
        String resolved = filename.replace(
            new String(new char[] {'.','w','a','v'}),
            new String(new char[] {'.','m','p','3'})
        );
        // The lookup uses this exact string with no folder handling, so music paths must come from
        // resolvePath or the helpers built on it to match their registered keys.
        AssetLoader.AssetEntry entry = assetsByName.get(resolved);
        // The exception message quotes the path after the .wav swap, not the caller's original
        // argument.
        if (entry == null) {
            throw new RuntimeException(
                new String(new char[] {'S','o','u','n','d',' ','\''}) +
                resolved +
                new String(new char[] {'\'',' ','n','o','t',' ','f','o','u','n','d',' ','b','y',' ','r','e','s','o','u','r','c','e',' ','m','a','n','a','g','e','r'})
            );
        }
        // The first request for an entry calls createSound and caches the result, and later
        // requests get that same clip, so play and stop for one path act on one object as long as
        // createSound returned a non-null clip.
        SoundClip clip = soundsByAsset.get(entry);
        if (clip == null) {
            clip = createSound(entry);
            soundsByAsset.put(entry, clip);
        }
        return clip;
    }

    /**
     * Platform hook that loadSound calls when no clip is cached for the entry; the clip it returns
     * is cached and handed to play and stop.
     */
    protected abstract SoundClip createSound(AssetLoader.AssetEntry asset);

    /**
     * Returns the registry's live values view, not a copy, so it shows later registrations and
     * follows HashMap's unspecified order. It is empty until registerAllAssets has added entries,
     * and it stays empty after the test-host early return.
     */
    public Collection<AssetLoader.AssetEntry> getAllAssets() {
        return assetsByName.values();
    }

    /**
     * Picks one of the big vehicle crash sounds at random.
     */
    public String randomBigCrashSound() {
        // Cut points at 0.33 and 0.66 give shopTrackA and shopTrackB 33% each and shopTrackC the
        // remaining 34%. A roll of exactly 0.66 is not below 0.66, so it returns shopTrackC.
        double roll = Math.random();
        if (roll < 0.33) {
            return shopTrackA;
        }
        if (roll < 0.66) {
            return shopTrackB;
        }
        return shopTrackC;
    }

    /**
     * Picks one of the small vehicle crash sounds at random.
     */
    public String randomSmallCrashSound() {
        // Same 33/33/34 split as randomBigCrashSound, over lobbyTrackA, lobbyTrackB and
        // lobbyTrackC; a roll of 0.5 returns lobbyTrackB.
        double roll = Math.random();
        if (roll < 0.33) {
            return lobbyTrackA;
        }
        if (roll < 0.66) {
            return lobbyTrackB;
        }
        return lobbyTrackC;
    }

    /**
     * Picks one of the vehicle body hit sounds at random.
     */
    public String randomBodyHitSound() {
        // Four equal quarters of [0, 1); a roll of 0.8 passes every test and falls through to
        // hudTrackD.
        double roll = Math.random();
        if (roll < 0.25) {
            return hudTrackA;
        }
        if (roll < 0.5) {
            return hudTrackB;
        }
        if (roll < 0.75) {
            return hudTrackC;
        }
        return hudTrackD;
    }

    /**
     * Picks one of the vehicle scrape sounds at random.
     */
    public String randomScrapeSound() {
        // 33/33/34 split over raceTrackA to raceTrackC; a roll of 0.1 returns raceTrackA.
        double roll = Math.random();
        if (roll < 0.33) {
            return raceTrackA;
        }
        if (roll < 0.66) {
            return raceTrackB;
        }
        return raceTrackC;
    }

    /**
     * Picks one of the tire screech sounds at random.
     */
    public String randomTireScreechSound() {
        // 33/33/34 split over uiTrackA to uiTrackC, so hudTrackE, although registered, is never
        // chosen here.
        double roll = Math.random();
        if (roll < 0.33) {
            return uiTrackA;
        }
        if (roll < 0.66) {
            return uiTrackB;
        }
        return uiTrackC;
    }

    /**
     * Builds an AssetEntry for every path this class knows, tags each with AssetLoader.soundType
     * as its distributor, and stores it by path. It must run before any play or stop while sounds
     * are supported. Calling it again puts entries under the same keys, replacing the earlier
     * ones.
     */
    public void registerAllAssets() {
        // In tests nothing is registered, so every later loadSound call throws. playSound and
        // stopTrackAfter only reach loadSound when getSoundsSupported() is true.
        if (MapOverlay.getHost() != null) {
            Log.debug(new String(new char[] {
                'A', 'd','d','i','n','g',' ', 's','o','u','n','d', 's', ' ', 'f','o','r', ' ', 't','e','s','t', 's', ' ', 'o','n', 'l', 'y'
            }));
            return;
        }
        // The arguments pass unchanged to AssetLoader.AssetEntry. The first three fx paths use the
        // one-argument constructor; most effects after them use the four-argument form with null,
        // true and null.
        AssetLoader.AssetEntry warpAsset = new AssetLoader.AssetEntry(rootDir + assetPathOne);
        // Read once and reused for every entry up to lobbyTrackB; the entries after that use a
        // second read of the same field.
        String distributor = AssetLoader.soundType;
        warpAsset.setDistributor(distributor);
        addAsset(warpAsset);
        AssetLoader.AssetEntry assetPathTwoEntry = new AssetLoader.AssetEntry(rootDir + assetPathTwo);
        assetPathTwoEntry.setDistributor(distributor);
        addAsset(assetPathTwoEntry);
        AssetLoader.AssetEntry assetPathThreeEntry = new AssetLoader.AssetEntry(rootDir + assetPathThree);
        assetPathThreeEntry.setDistributor(distributor);
        addAsset(assetPathThreeEntry);
        AssetLoader.AssetEntry assetPathFourEntry = new AssetLoader.AssetEntry(rootDir + assetPathFour, null, true, null);
        assetPathFourEntry.setDistributor(distributor);
        addAsset(assetPathFourEntry);
        AssetLoader.AssetEntry assetPathFiveEntry = new AssetLoader.AssetEntry(rootDir + assetPathFive, null, true, null);
        assetPathFiveEntry.setDistributor(distributor);
        addAsset(assetPathFiveEntry);
        AssetLoader.AssetEntry assetPathSixEntry = new AssetLoader.AssetEntry(rootDir + assetPathSix, null, true, null);
        assetPathSixEntry.setDistributor(distributor);
        addAsset(assetPathSixEntry);
        AssetLoader.AssetEntry assetPathSevenEntry = new AssetLoader.AssetEntry(rootDir + assetPathSeven, null, true, null);
        assetPathSevenEntry.setDistributor(distributor);
        addAsset(assetPathSevenEntry);
        AssetLoader.AssetEntry engineTrackFEntry = new AssetLoader.AssetEntry(rootDir + engineTrackF, null, true, null);
        engineTrackFEntry.setDistributor(distributor);
        addAsset(engineTrackFEntry);
        AssetLoader.AssetEntry engineTrackAEntry = new AssetLoader.AssetEntry(rootDir + engineTrackA, null, true, null);
        engineTrackAEntry.setDistributor(distributor);
        addAsset(engineTrackAEntry);
        AssetLoader.AssetEntry engineTrackBEntry = new AssetLoader.AssetEntry(rootDir + engineTrackB, null, true, null);
        engineTrackBEntry.setDistributor(distributor);
        addAsset(engineTrackBEntry);
        AssetLoader.AssetEntry engineTrackCEntry = new AssetLoader.AssetEntry(rootDir + engineTrackC, null, true, null);
        engineTrackCEntry.setDistributor(distributor);
        addAsset(engineTrackCEntry);
        AssetLoader.AssetEntry engineTrackDEntry = new AssetLoader.AssetEntry(rootDir + engineTrackD, null, true, null);
        engineTrackDEntry.setDistributor(distributor);
        addAsset(engineTrackDEntry);
        AssetLoader.AssetEntry engineTrackEEntry = new AssetLoader.AssetEntry(rootDir + engineTrackE, null, true, null);
        engineTrackEEntry.setDistributor(distributor);
        addAsset(engineTrackEEntry);
        AssetLoader.AssetEntry ambientTrackAEntry = new AssetLoader.AssetEntry(rootDir + ambientTrackA, null, true, null);
        ambientTrackAEntry.setDistributor(distributor);
        addAsset(ambientTrackAEntry);
        AssetLoader.AssetEntry ambientTrackBEntry = new AssetLoader.AssetEntry(rootDir + ambientTrackB, null, true, null);
        ambientTrackBEntry.setDistributor(distributor);
        addAsset(ambientTrackBEntry);
        AssetLoader.AssetEntry ambientTrackCEntry = new AssetLoader.AssetEntry(rootDir + ambientTrackC, null, true, null);
        ambientTrackCEntry.setDistributor(distributor);
        addAsset(ambientTrackCEntry);
        AssetLoader.AssetEntry ambientTrackDEntry = new AssetLoader.AssetEntry(rootDir + ambientTrackD, null, true, null);
        ambientTrackDEntry.setDistributor(distributor);
        addAsset(ambientTrackDEntry);
        AssetLoader.AssetEntry ambientBridgeTrackEntry = new AssetLoader.AssetEntry(rootDir + ambientBridgeTrack, null, true, null);
        ambientBridgeTrackEntry.setDistributor(distributor);
        addAsset(ambientBridgeTrackEntry);
        AssetLoader.AssetEntry ambientLoopTrackEntry = new AssetLoader.AssetEntry(rootDir + ambientLoopTrack, null, true, null);
        ambientLoopTrackEntry.setDistributor(distributor);
        addAsset(ambientLoopTrackEntry);
        // Music entries are keyed by the resolved path, so the folder that hasOfflineAccess
        // selects at this moment becomes part of the key.
        AssetLoader.AssetEntry primaryDirEntry = new AssetLoader.AssetEntry(rootDir + primaryDirPath(), null, true, null);
        primaryDirEntry.setDistributor(distributor);
        addAsset(primaryDirEntry);
        AssetLoader.AssetEntry secondaryDirEntry = new AssetLoader.AssetEntry(rootDir + secondaryDirPath(), null, true, null);
        secondaryDirEntry.setDistributor(distributor);
        addAsset(secondaryDirEntry);
        AssetLoader.AssetEntry tertiaryDirEntry = new AssetLoader.AssetEntry(rootDir + tertiaryDirPath(), null, true, null);
        tertiaryDirEntry.setDistributor(distributor);
        addAsset(tertiaryDirEntry);
        AssetLoader.AssetEntry quaternaryDirEntry = new AssetLoader.AssetEntry(rootDir + quaternaryDirPath(), null, true, null);
        quaternaryDirEntry.setDistributor(distributor);
        addAsset(quaternaryDirEntry);
        // trackPathI and trackPathJ use the one-argument constructor, unlike the four battle
        // tracks registered just before them.
        AssetLoader.AssetEntry trackPathIEntry = new AssetLoader.AssetEntry(rootDir + trackPathI());
        trackPathIEntry.setDistributor(distributor);
        addAsset(trackPathIEntry);
        AssetLoader.AssetEntry trackPathJEntry = new AssetLoader.AssetEntry(rootDir + trackPathJ());
        trackPathJEntry.setDistributor(distributor);
        addAsset(trackPathJEntry);
        // sharedTrackDelta is registered on its own here; the other shared paths follow after the
        // three inline fx paths.
        AssetLoader.AssetEntry sharedTrackDeltaEntry = new AssetLoader.AssetEntry(rootDir + sharedTrackDelta);
        sharedTrackDeltaEntry.setDistributor(distributor);
        addAsset(sharedTrackDeltaEntry);
        // These three paths are written inline rather than as fields, so a caller must pass
        // exactly the same text to playSound for the lookup to match.
        AssetLoader.AssetEntry bulletEntry = new AssetLoader.AssetEntry(rootDir + new String(new char[] {
                's','o','u','n','d','/','f','x','/','b','u','l','l','e','t','_','w','a','t','1','_','1','6','.','m','p','3'
        }));
        bulletEntry.setDistributor(distributor);
        addAsset(bulletEntry);
        AssetLoader.AssetEntry electricArcsEntry = new AssetLoader.AssetEntry(rootDir + new String(new char[] {
                's','o','u','n','d','/','f','x','/','e','l','e','c','t','r','i','c','_','a','r','c','s','.','m','p','3'
        }));
        electricArcsEntry.setDistributor(distributor);
        addAsset(electricArcsEntry);
        AssetLoader.AssetEntry grassEntry = new AssetLoader.AssetEntry(rootDir + new String(new char[] {
                's','o','u','n','d','/','f','x','/','g','r','a','s','s','7','_','1','6','.','m','p','3'
        }));
        grassEntry.setDistributor(distributor);
        addAsset(grassEntry);
        AssetLoader.AssetEntry sharedTrackZetaEntry = new AssetLoader.AssetEntry(rootDir + sharedTrackZeta);
        sharedTrackZetaEntry.setDistributor(distributor);
        addAsset(sharedTrackZetaEntry);
        AssetLoader.AssetEntry sharedTrackBetaEntry = new AssetLoader.AssetEntry(rootDir + sharedTrackBeta);
        sharedTrackBetaEntry.setDistributor(distributor);
        addAsset(sharedTrackBetaEntry);
        AssetLoader.AssetEntry sharedTrackEpsilonEntry = new AssetLoader.AssetEntry(rootDir + sharedTrackEpsilon);
        sharedTrackEpsilonEntry.setDistributor(distributor);
        addAsset(sharedTrackEpsilonEntry);
        AssetLoader.AssetEntry sharedTrackAlphaEntry = new AssetLoader.AssetEntry(rootDir + sharedTrackAlpha);
        sharedTrackAlphaEntry.setDistributor(distributor);
        addAsset(sharedTrackAlphaEntry);
        AssetLoader.AssetEntry sharedTrackGammaEntry = new AssetLoader.AssetEntry(rootDir + sharedTrackGamma);
        sharedTrackGammaEntry.setDistributor(distributor);
        addAsset(sharedTrackGammaEntry);
        AssetLoader.AssetEntry sharedTrackEtaEntry = new AssetLoader.AssetEntry(rootDir + sharedTrackEta);
        sharedTrackEtaEntry.setDistributor(distributor);
        addAsset(sharedTrackEtaEntry);
        // Crowd panic variants are added in the order A, G, B, C, D, E, F; the order has no effect
        // on the HashMap registry or on which index randomCrowdPanicSound maps to each path.
        AssetLoader.AssetEntry menuTrackAEntry = new AssetLoader.AssetEntry(rootDir + menuTrackA, null, true, null);
        menuTrackAEntry.setDistributor(distributor);
        addAsset(menuTrackAEntry);
        AssetLoader.AssetEntry menuTrackGEntry = new AssetLoader.AssetEntry(rootDir + menuTrackG, null, true, null);
        menuTrackGEntry.setDistributor(distributor);
        addAsset(menuTrackGEntry);
        AssetLoader.AssetEntry menuTrackBEntry = new AssetLoader.AssetEntry(rootDir + menuTrackB, null, true, null);
        menuTrackBEntry.setDistributor(distributor);
        addAsset(menuTrackBEntry);
        AssetLoader.AssetEntry menuTrackCEntry = new AssetLoader.AssetEntry(rootDir + menuTrackC, null, true, null);
        menuTrackCEntry.setDistributor(distributor);
        addAsset(menuTrackCEntry);
        AssetLoader.AssetEntry menuTrackDEntry = new AssetLoader.AssetEntry(rootDir + menuTrackD, null, true, null);
        menuTrackDEntry.setDistributor(distributor);
        addAsset(menuTrackDEntry);
        AssetLoader.AssetEntry menuTrackEEntry = new AssetLoader.AssetEntry(rootDir + menuTrackE, null, true, null);
        menuTrackEEntry.setDistributor(distributor);
        addAsset(menuTrackEEntry);
        AssetLoader.AssetEntry menuTrackFEntry = new AssetLoader.AssetEntry(rootDir + menuTrackF, null, true, null);
        menuTrackFEntry.setDistributor(distributor);
        addAsset(menuTrackFEntry);
        AssetLoader.AssetEntry hudTrackFEntry = new AssetLoader.AssetEntry(rootDir + hudTrackF, null, true, null);
        hudTrackFEntry.setDistributor(distributor);
        addAsset(hudTrackFEntry);
        AssetLoader.AssetEntry combatTrackEntry = new AssetLoader.AssetEntry(rootDir + combatTrack, null, true, null);
        combatTrackEntry.setDistributor(distributor);
        addAsset(combatTrackEntry);
        AssetLoader.AssetEntry battleTrackEntry = new AssetLoader.AssetEntry(rootDir + battleTrack, null, true, null);
        battleTrackEntry.setDistributor(distributor);
        addAsset(battleTrackEntry);
        AssetLoader.AssetEntry pauseTrackEntry = new AssetLoader.AssetEntry(rootDir + pauseTrack, null, true, null);
        pauseTrackEntry.setDistributor(distributor);
        addAsset(pauseTrackEntry);
        AssetLoader.AssetEntry hudTrackAEntry = new AssetLoader.AssetEntry(rootDir + hudTrackA, null, true, null);
        hudTrackAEntry.setDistributor(distributor);
        addAsset(hudTrackAEntry);
        AssetLoader.AssetEntry hudTrackBEntry = new AssetLoader.AssetEntry(rootDir + hudTrackB, null, true, null);
        hudTrackBEntry.setDistributor(distributor);
        addAsset(hudTrackBEntry);
        AssetLoader.AssetEntry hudTrackCEntry = new AssetLoader.AssetEntry(rootDir + hudTrackC, null, true, null);
        hudTrackCEntry.setDistributor(distributor);
        addAsset(hudTrackCEntry);
        AssetLoader.AssetEntry hudTrackDEntry = new AssetLoader.AssetEntry(rootDir + hudTrackD, null, true, null);
        hudTrackDEntry.setDistributor(distributor);
        addAsset(hudTrackDEntry);
        AssetLoader.AssetEntry hudTrackEEntry = new AssetLoader.AssetEntry(rootDir + hudTrackE, null, true, null);
        hudTrackEEntry.setDistributor(distributor);
        addAsset(hudTrackEEntry);
        AssetLoader.AssetEntry uiTrackAEntry = new AssetLoader.AssetEntry(rootDir + uiTrackA, null, true, null);
        uiTrackAEntry.setDistributor(distributor);
        addAsset(uiTrackAEntry);
        AssetLoader.AssetEntry uiTrackBEntry = new AssetLoader.AssetEntry(rootDir + uiTrackB, null, true, null);
        uiTrackBEntry.setDistributor(distributor);
        addAsset(uiTrackBEntry);
        AssetLoader.AssetEntry uiTrackCEntry = new AssetLoader.AssetEntry(rootDir + uiTrackC, null, true, null);
        uiTrackCEntry.setDistributor(distributor);
        addAsset(uiTrackCEntry);
        AssetLoader.AssetEntry shopTrackAEntry = new AssetLoader.AssetEntry(rootDir + shopTrackA, null, true, null);
        shopTrackAEntry.setDistributor(distributor);
        addAsset(shopTrackAEntry);
        AssetLoader.AssetEntry shopTrackBEntry = new AssetLoader.AssetEntry(rootDir + shopTrackB, null, true, null);
        shopTrackBEntry.setDistributor(distributor);
        addAsset(shopTrackBEntry);
        AssetLoader.AssetEntry shopTrackCEntry = new AssetLoader.AssetEntry(rootDir + shopTrackC, null, true, null);
        shopTrackCEntry.setDistributor(distributor);
        addAsset(shopTrackCEntry);
        AssetLoader.AssetEntry lobbyTrackAEntry = new AssetLoader.AssetEntry(rootDir + lobbyTrackA, null, true, null);
        lobbyTrackAEntry.setDistributor(distributor);
        addAsset(lobbyTrackAEntry);
        AssetLoader.AssetEntry lobbyTrackBEntry = new AssetLoader.AssetEntry(rootDir + lobbyTrackB, null, true, null);
        lobbyTrackBEntry.setDistributor(distributor);
        addAsset(lobbyTrackBEntry);
        AssetLoader.AssetEntry lobbyTrackCEntry = new AssetLoader.AssetEntry(rootDir + lobbyTrackC, null, true, null);
        // Second read of AssetLoader.soundType; lobbyTrackC and every entry after it are tagged
        // with this value.
        String laterDistributor = AssetLoader.soundType;
        lobbyTrackCEntry.setDistributor(laterDistributor);
        addAsset(lobbyTrackCEntry);
        AssetLoader.AssetEntry raceTrackAEntry = new AssetLoader.AssetEntry(rootDir + raceTrackA, null, true, null);
        raceTrackAEntry.setDistributor(laterDistributor);
        addAsset(raceTrackAEntry);
        AssetLoader.AssetEntry raceTrackBEntry = new AssetLoader.AssetEntry(rootDir + raceTrackB, null, true, null);
        raceTrackBEntry.setDistributor(laterDistributor);
        addAsset(raceTrackBEntry);
        AssetLoader.AssetEntry raceTrackCEntry = new AssetLoader.AssetEntry(rootDir + raceTrackC, null, true, null);
        raceTrackCEntry.setDistributor(laterDistributor);
        addAsset(raceTrackCEntry);
        AssetLoader.AssetEntry garageTrackEntry = new AssetLoader.AssetEntry(rootDir + garageTrack, null, true, null);
        garageTrackEntry.setDistributor(laterDistributor);
        addAsset(garageTrackEntry);
        // The three VehicleType paths are registered with the same four-argument form and
        // distributor as the literal paths around them.
        AssetLoader.AssetEntry standardHatchbackEntry = new AssetLoader.AssetEntry(rootDir + standardHatchbackTrack, null, true, null);
        standardHatchbackEntry.setDistributor(laterDistributor);
        addAsset(standardHatchbackEntry);
        AssetLoader.AssetEntry luxurySuvEntry = new AssetLoader.AssetEntry(rootDir + luxurySuvTrack, null, true, null);
        luxurySuvEntry.setDistributor(laterDistributor);
        addAsset(luxurySuvEntry);
        AssetLoader.AssetEntry sportsCarEntry = new AssetLoader.AssetEntry(rootDir + sportsCarTrack, null, true, null);
        sportsCarEntry.setDistributor(laterDistributor);
        addAsset(sportsCarEntry);
        AssetLoader.AssetEntry vehicleTrackDEntry = new AssetLoader.AssetEntry(rootDir + vehicleTrackD, null, true, null);
        vehicleTrackDEntry.setDistributor(laterDistributor);
        addAsset(vehicleTrackDEntry);
        // The only entry registered with false as the third constructor argument; every other
        // four-argument registration in this method passes true.
        AssetLoader.AssetEntry vehicleTrackEEntry = new AssetLoader.AssetEntry(rootDir + vehicleTrackE, null, false, null);
        vehicleTrackEEntry.setDistributor(laterDistributor);
        addAsset(vehicleTrackEEntry);
        AssetLoader.AssetEntry vehicleTrackFEntry = new AssetLoader.AssetEntry(rootDir + vehicleTrackF, null, true, null);
        vehicleTrackFEntry.setDistributor(laterDistributor);
        addAsset(vehicleTrackFEntry);
    }

    /**
     * Plays the given sound and returns the result of {@link SoundClip#play()}, or {@code 0L} when the engine is in
     * offline mode or {@link AssetLoader#getSoundsSupported()} is false.
     */
    public long playSound(String path) {
        // Offline mode is checked first, so in offline mode no lookup happens and even an
        // unregistered path returns 0L without throwing. When both checks pass, the path must be
        // registered or loadSound throws.
        if (PrivabexEngineCoreLoader.getInstance().isOfflineMode() || !AssetLoader.instance.getSoundsSupported()) {
            return 0L;
        }
        SoundClip clip = loadSound(path);
        // Returns play()'s value unchanged. The skipped cases also return 0L, so a caller cannot
        // tell them apart from a clip whose play returned 0L.
        return clip.play();
    }

    /**
     * Stops the given sound without delay.
     */
    public void stopTrack(String path) {
        // Passes a delay of 0 straight through to SoundClip.stop.
        stopTrackAfter(path, 0L);
    }

    /**
     * Stops the given sound, passing {@code delayMs} to the clip; errors while stopping are logged and ignored.
     */
    public void stopTrackAfter(String path, long delayMs) {
        // Unlike playSound, this does not check offline mode, so with sound support present a stop
        // in offline mode still looks up the clip and creates it if none is cached.
        if (!AssetLoader.instance.getSoundsSupported()) {
            return;
        }
        // loadSound sits outside the try, so a missing registration throws to the caller; only
        // RuntimeExceptions from stop itself are caught.
        SoundClip clip = loadSound(path);
        if (clip != null) {
            try {
                clip.stop(delayMs);
            } catch (RuntimeException ex) {
                // Logs the exception's toString after a fixed message and carries on, so a failed
                // stop never reaches the caller and never blocks the stops that follow in
                // stopDirTracks or stopAllTracks.
                Log.debug(new String(new char[] {
                        'E', 'r','r','o','r',' ', 's','t','o','p','p','i','n','g',' ', 's','o','u','n','d',',',' ', 'i','g','n','o','r','i','n','g',':',' '
                }) + ex);
            }
        }
    }

    /**
     * A loaded sound that can be played and stopped; created per platform by subclasses.
     */
    public static interface SoundClip extends PlatformAsset {
        /**
         * The long returned here is handed back unchanged by playSound to its caller.
         */
        long play();

        /**
         * Receives the delay from stopTrackAfter, which is 0 when called through stopTrack.
         */
        void stop(long releaseMs);
    }
}
