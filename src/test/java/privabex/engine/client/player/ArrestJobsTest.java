/*
 * Four tests run on the map that CombatJobsTest enters: the arrest quip is centred on screen, two
 * warning bubbles are drawn, and an officer reaches the armed state. The tests that need the live
 * screen call CombatJobsTest.enter themselves and then pump PlayWorld.runFrames until a flag or
 * condition holds. Each such loop checks a wall-clock deadline on every pass and fails with its
 * message once the deadline is past. The bubble tests use reflection to set the SpeechBubble
 * fields that a text measurement would otherwise fill in, and to call drawBubble directly.
 */
package privabex.engine.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.CombatJobsTest;
import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.player.policeunits.PoliceUnitA;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.resource.Fonts;
import privabex.engine.client.sprite.BoardGraphSprite;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.TransformationOld;

/**
 * J65: an officer who draws on a suspect (Police ~294) stands with his weapon out, and the arrest's
 * quip (ArrestSequence's 'Busted!' text, put up by ArrestOverlay for the local player as suspect)
 * shows in the middle of the screen. The map is CombatJobsTest's.
 */
public class ArrestJobsTest {

    /**
     * Runs once after every test in the class and hands teardown to CombatJobsTest, whose map each
     * test entered.
     */
    @AfterClass
    public static void leave() throws Exception {
        CombatJobsTest.leave();
    }

    @Test(timeout = 60000)
    public void theArrestQuipShowsInTheMiddleOfTheScreen() throws Exception {
        // Each test enters the map again instead of relying on state left by an earlier test.
        new CombatJobsTest().enter();
        MapScreen screen = MapScreen.getInstance();
        HumanPlayer player = screen.getPlayer();
        Route street = new Route(Arrays.asList(new Route.WayPoint(640, 460), new Route.WayPoint(700, 460)));
        street.setPedestrianRouteId("street");
        street.setPedestrianRouteReversed(false);
        Police officer = new PoliceUnitA(null, street, WeaponType.GUN, 80, PoliceUnitA.unitName, screen.getMap());
        screen.getMap().addAi(officer);
        // The local player is passed as both of the first two arguments and the officer as the
        // fourth; every other argument is empty, null or zero.
        ArrestSequence arrest = new ArrestSequence(player, player, new ArrayList<>(), officer, null, null, new HashMap<>(),
                0, 0, 0, 0);
        // A one-element array, because the load callback is a lambda and can only capture
        // effectively final locals; the callback flips the element in place.
        boolean[] shown = new boolean[1];
        FontDrawable quip = new FontDrawable("Busted!", Fonts.defaultFont, Arrays.asList(new FontDrawable.FontTransformation(
                new TransformationOld(0.0, 1.0, 12, 0), FontDrawable.FontTransformation.TransformationProperty.OPACITY)), 0.6F,
                drawable -> {
                    // The callback runs when the text drawable has loaded; it hands that drawable
                    // to a fresh ArrestOverlay, and only then is the flag set.
                    new ArrestOverlay(arrest).onLoaded(drawable);
                    shown[0] = true;
                });
        long end = System.currentTimeMillis() + 20000;
        // The loop stops only through the callback; otherwise the assertion fails the test once 20
        // seconds have passed.
        while (!shown[0]) {
            assertTrue("the quip loads in time", System.currentTimeMillis() < end);
            PlayWorld.runFrames(50);
        }
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        // Converts the quip's world x to a screen x and compares its centre with the viewport's
        // centre, within 1 px. For example, with a viewport 800 px wide at x 0 and a quip 100 px
        // wide, the quip must sit at x 350 (350 + 50 = 400).
        assertEquals(loader.getViewportWidth() / 2, quip.getX() - loader.getViewportX() + quip.getWidth() / 2, 1);
        assertEquals(loader.getViewportHeight() / 2, quip.getY() - loader.getViewportY() + quip.getHeight() / 2, 1);
    }

    /**
     * An officer's warning bubble (a BoardGraphSprite) with its tail on the top edge, as a fresh
     * layout has it, is drawn when its text is narrower than one 12 px tooth.
     */
    @Test
    public void aWarningNarrowerThanOneToothIsDrawn() throws Exception {
        BoardGraphSprite bubble = new BoardGraphSprite("!", null);
        // getDeclaredField finds only fields declared by the exact class named, so the field is
        // looked up on SpeechBubble, not BoardGraphSprite, and then set on the bubble.
        Field width = SpeechBubble.class.getDeclaredField("textWidth"); // as measuring "!" gives it
        width.setAccessible(true);
        width.setInt(bubble, 4);
        // Method.invoke wraps anything drawBubble throws in an InvocationTargetException that
        // escapes the test; there is no assertion, so the test passes when the draw returns
        // without throwing.
        Method draw = BoardGraphSprite.class.getDeclaredMethod("drawBubble", ICanvas.class);
        draw.setAccessible(true);
        draw.invoke(bubble, PlayWorld.stub(ICanvas.class, (name, args) -> null));
    }

    /**
     * A long warning over an officer on the left half of the screen: its bubble extends right and
     * is pushed back from the right edge, and is drawn there.
     */
    @Test(timeout = 60000)
    public void aLongWarningAgainstTheRightEdgeIsDrawn() throws Exception {
        new CombatJobsTest().enter();
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        // A point 20 px right of the viewport's horizontal centre and 300 px below its top; the
        // officer's route runs 60 px east from it.
        int x = loader.getViewportX() + loader.getViewportWidth() / 2 + 20, y = loader.getViewportY() + 300;
        Route street = new Route(Arrays.asList(new Route.WayPoint(x, y), new Route.WayPoint(x + 60, y)));
        street.setPedestrianRouteId("street");
        street.setPedestrianRouteReversed(false);
        Police officer = new PoliceUnitA(null, street, WeaponType.GUN, 80, PoliceUnitA.unitName, MapScreen.getInstance().getMap());
        BoardGraphSprite bubble = new BoardGraphSprite("Stop right there, hands where I can see them, now!", officer);
        // as the measurement's callback leaves it (the worker that measures is not here)
        for (Object[] field : new Object[][] {{"textWidth", loader.getViewportWidth() / 2},
                {"canvas", PlayWorld.stub(ICanvas.class, (name, args) -> null)}, {"ready", true}}) {
            // Each pair names a SpeechBubble field and the value to write: the text width is set
            // to half the viewport width, so a long line reaches the screen edge.
            Field f = SpeechBubble.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(bubble, field[1]);
        }
        bubble.tick(); // laid out
        boolean[] drawn = new boolean[1];
        // The proxy answers null to every call and records whether drawCanvas was called at any
        // point; |= keeps the flag true once it is set.
        bubble.draw((ICanvas) Proxy.newProxyInstance(ICanvas.class.getClassLoader(), new Class<?>[] {ICanvas.class},
                (self, method, args) -> {
                    drawn[0] |= method.getName().equals("drawCanvas");
                    return null;
                }), 0, 0, null, 0, 0);
        assertTrue("the bubble is drawn", drawn[0]);
    }

    @Test(timeout = 60000)
    public void anOfficerWhoDrawsStandsArmed() throws Exception {
        new CombatJobsTest().enter();
        MapScreen screen = MapScreen.getInstance();
        HumanPlayer player = screen.getPlayer();
        // the officer's pictures, as the loader loads them for a map the police patrol
        boolean[] loaded = new boolean[1];
        // Loads assets for a game state on this map that holds one GUN-armed enemy of the
        // officer's unit name; onDone sets the flag that the wait below polls.
        AssetLoader.instance.loadForState(new AssetLoader.GameState(screen.getMap().getMapName(), false, null, null,
                Collections.singleton(new Enemy(0L, PoliceUnitA.unitName, new Position(0, 0), null, WeaponType.GUN, 90,
                        Orientation.SOUTH, null, null, 100, 0, 0)), null, null, false, null), new AssetLoader.ProgressCallback() {
                    public void onProgress(float percentage) { }
                    public void onDone() { loaded[0] = true; }
                }, false);
        // A long route, from x 640 to x 1900, so the officer has far to walk while the test runs.
        Route street = new Route(Arrays.asList(new Route.WayPoint(640, 460), new Route.WayPoint(1900, 460)));
        street.setPedestrianRouteId("street");
        street.setPedestrianRouteReversed(false);
        Police officer = new PoliceUnitA(null, street, WeaponType.GUN, 80, PoliceUnitA.unitName, screen.getMap());
        screen.getMap().addAi(officer);
        long end = System.currentTimeMillis() + 20000;
        // The 20-second deadline set above also covers the drawing loop below, so loading and
        // drawing share one budget.
        while (!loaded[0]) {
            assertTrue("the officer's pictures load in time", System.currentTimeMillis() < end);
            PlayWorld.runFrames(50);
        }
        // Starts the drawing state toward the player directly; the loop then steps 16 frames at a
        // time until isArmed reports true.
        officer.transitionTo((AbstractPlayer.CharacterState) officer.createStateDrawing(player, false));
        while (!officer.isArmed()) {
            assertTrue("the officer draws in time", System.currentTimeMillis() < end);
            PlayWorld.runFrames(16);
            assertTrue(officer.getCurrentSprite() != null); // as the renderer asks each frame
        }
    }
}
