/*
 * Drives the sketch end to end against a Python board script that serves a serial port: start()
 * launches the script, waits for its port, then starts the sketch once for the whole class. The
 * ordered tests share that single sketch, and each reconnects through connect(), which clicks the
 * port button only if no port is open yet. Helpers turn widget positions and characters into
 * posted mouse and key events, then poll frame counts or labels until the sketch has reacted. The
 * last test reruns main() in a separate JVM to check that closing the window ends the program
 * cleanly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.serial.Serial;

/**
 * The sketch started as main() starts it, under Xvfb, with the board's stand-in (stubs/) on a
 * pseudo-terminal; clicks and keys are posted as events that the sketch's own thread handles.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NU32v2_FinalProjectTest {
    /**
     * Path the board script is asked to serve; start() waits for it to exist, and connect()
     * matches it against the port buttons' labels.
     */
    static final String PORT = "/dev/ttyACM8";
    /**
     * Shared by all ordered tests, so state left by one test, such as an open port or filled
     * buffers, carries into the next.
     */
    static NU32v2_FinalProject sketch;
    static Process board;

    @BeforeAll
    static void start() throws Exception {
        // The basedir property falls back to the working directory when the build does not set it.
        Path stub = Paths.get(System.getProperty("basedir", "."), "stubs", "nu32v2_board.py");
        board = new ProcessBuilder("python3", stub.toString(), PORT)
            .redirectErrorStream(true).redirectOutput(new File("board.log")).start();
        // The hook destroys the board process when the JVM exits, even if the tests fail partway
        // through.
        Runtime.getRuntime().addShutdownHook(new Thread(board::destroy));
        // The port must exist before the sketch starts, because the sketch builds its port buttons
        // from Serial.list() at startup, as test 1 checks.
        waitFor(() -> Files.exists(Paths.get(PORT)));
        runSketch();
    }

    static void runSketch() {
        sketch = new NU32v2_FinalProject();
        PApplet.runSketch(new String[]{"--bgcolor=#F0F0F0", "NU32v2_FinalProject"}, sketch);
        // A frame count above 1 means setup has run and at least one frame has been drawn, so the
        // widgets exist before any test uses them.
        waitFor(() -> sketch.frameCount > 1);
    }

    /** Puts back the boxes' defaults that a test changed. */
    @AfterEach
    void restoreBoxes() {
        // These four strings must match the sketch's startup text; test 3 relies on the motion box
        // still holding this value.
        sketch.motionTextEntry.thetext = "-.01 .02 -.01";
        sketch.timeTextEntry.thetext = "350 500";
        sketch.motioncontrolTextEntry.thetext = "10";
        sketch.inTextEntry.thetext = "0";
    }

    /** Closing the window in a JVM of its own, as it ends the program: choose the port, close. */
    public static void main(String[] args) {
        runSketch();
        connect();
        // Test 12 searches the child process's output for this exact line.
        System.out.println("port open: " + sketch.myPort.port.isOpened());
        sketch.frame.dispatchEvent(new WindowEvent(sketch.frame, WindowEvent.WINDOW_CLOSING));
    }

    static void waitFor(BooleanSupplier done) {
        // Polls every 20 ms for up to 30 seconds, then fails the calling test through the
        // assertion; an interrupt is rethrown unchecked.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the sketch has drawn two more frames, so posted events have been handled. */
    static void settle() {
        int frame = sketch.frameCount;
        // Requiring the count to pass frame + 1 rather than frame ensures one whole frame, with
        // its event handling, has run since the capture.
        waitFor(() -> sketch.frameCount > frame + 1);
    }

    static void click(NU32v2_FinalProject.NUGuiObject widget) {
        // Clicks the widget's centre; for example, a button at x=10 with w=100 is pressed at x=60.
        int x = widget.x + widget.w / 2, y = widget.y + widget.h / 2;
        sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
        sketch.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, x, y, PApplet.LEFT, 1));
        settle();
    }

    static void type(char... keys) {
        for (char key : keys) {
            // Only a key release is posted for each character, and the tests expect that alone to
            // edit the focused box.
            sketch.postEvent(new KeyEvent(null, 0, KeyEvent.RELEASE, 0, key, key));
        }
        settle();
    }

    static void connect() {
        // Skipping the click when a port is already open keeps the call repeatable across tests;
        // if no button carries PORT, the assertion below fails.
        if (!sketch.SerialOK) {
            for (NU32v2_FinalProject.TextButton button : sketch.serialButtons) {
                if (button.thetext.equals(PORT)) {
                    click(button);
                }
            }
        }
        assertTrue(sketch.SerialOK);
    }

    /** Clicks an Execute button and waits for the stand-in's closing message. */
    static void execute(NU32v2_FinalProject.TextButton button, String message) {
        click(button);
        // Completion is detected by the label text rather than a frame count, because the board's
        // reply arrives asynchronously over serial.
        waitFor(() -> sketch.outLabel.thetext.equals("Message: " + message));
    }

    /**
     * Order is user, current, high current, motion, error, then the trajectory flag; the tests
     * compare against six-element arrays in this order.
     */
    static boolean[] modes() {
        return new boolean[]{sketch.userRadioButton.selected, sketch.currentRadioButton.selected,
            sketch.hicurrentRadioButton.selected, sketch.motionRadioButton.selected,
            sketch.errorRadioButton.selected, sketch.showTrajectory};
    }

    @Test
    @Order(1)
    void startListsOneButtonPerPort() {
        assertEquals(1000, sketch.width);
        assertEquals(655, sketch.height);
        assertFalse(sketch.SerialOK);
        String[] ports = Serial.list();
        assertTrue(List.of(ports).contains(PORT));
        assertEquals(ports.length, sketch.serialButtons.length);
        for (int b = 0; b < ports.length; b++) {
            assertEquals(ports[b], sketch.serialButtons[b].thetext);
            // Buttons are stacked 40 pixels apart from y=50, so the third port (b=2) sits at
            // y=130.
            assertEquals(50 + 40 * b, sketch.serialButtons[b].y);
        }
    }

    @Test
    @Order(2)
    void choosingThePortOpensIt() {
        connect();
        assertTrue(sketch.myPort.port.isOpened());
        assertEquals(PORT, sketch.myPort.port.getPortName());
    }

    @Test
    @Order(3)
    void entryBoxesTakeFocusAndKeys() {
        connect();
        click(sketch.timeTextEntry);
        assertTrue(sketch.timeTextEntry.selected);
        assertFalse(sketch.motionTextEntry.selected || sketch.inTextEntry.selected
            || sketch.controlparamsTextEntry.selected || sketch.motioncontrolTextEntry.selected);
        String before = sketch.timeTextEntry.thetext;
        // Trace: space and 7 are appended, 5 is appended then removed by BACKSPACE, and ENTER,
        // RETURN and the coded key add nothing, leaving before + " 7".
        type(' ', '7', '5', PApplet.BACKSPACE, PApplet.ENTER, PApplet.RETURN, (char) PApplet.CODED);
        assertEquals(before + " 7", sketch.timeTextEntry.thetext);
        assertEquals("-.01 .02 -.01", sketch.motionTextEntry.thetext);
        // DELETE empties the whole box, and a BACKSPACE on the empty box afterwards leaves it
        // empty.
        type(PApplet.DELETE);
        assertEquals("", sketch.timeTextEntry.thetext);
        type(PApplet.BACKSPACE);
        assertEquals("", sketch.timeTextEntry.thetext);
        click(sketch.inTextEntry);
        assertFalse(sketch.timeTextEntry.selected);
        assertTrue(sketch.inTextEntry.selected);
    }

    @Test
    @Order(4)
    void executeControlPlotsTheBoardsMotion() {
        connect();
        sketch.motionTextEntry.thetext = "0.5 -0.5";
        sketch.timeTextEntry.thetext = "20";
        sketch.motioncontrolTextEntry.thetext = "10";
        execute(sketch.controlTextButton, "Control done");
        // Only the motion mode stays selected after a control run.
        assertArrayEquals(new boolean[]{false, false, false, true, false, false}, modes());
        assertEquals(40, sketch.LP);
        assertEquals(40, sketch.LI);
        // The expected samples (0.5, 1.5, ... 200 at index 39, with LP = 40) are what the board
        // script returns for these entries.
        assertEquals(0.5f, sketch.buffPR[0]);
        assertEquals(1.5f, sketch.buffPR[1]);
        assertEquals(200f, sketch.buffPR[39]);
        float error = 0;
        // The score label should show the mean absolute difference between the reference and the
        // actual position, to within 0.002.
        for (int k = 0; k < sketch.LP; k++) {
            error += Math.abs(sketch.buffPR[k] - sketch.buffPA[k]) / sketch.LP;
        }
        assertEquals(error, Float.parseFloat(sketch.scoreLabel.thetext.substring("Score: ".length())), 0.002);
        float actual = sketch.buffPA[39];

        // A different gain in the motion-control box must produce a different final actual
        // position, proving the box's value reaches the board.
        sketch.motioncontrolTextEntry.thetext = "5";
        execute(sketch.controlTextButton, "Control done");
        assertNotEquals(actual, sketch.buffPA[39]);
    }

    @Test
    @Order(5)
    void executeITuningPlotsTheTenKilohertzCurrent() {
        connect();
        execute(sketch.tuneTextButton, "I tuning done");
        assertArrayEquals(new boolean[]{false, false, true, false, false, false}, modes());
        // The high-current mode uses a 0.0001 time step instead of the 0.005 used by the other
        // modes, as test 10 also checks.
        assertEquals(0.0001f, sketch.timescale);
        assertEquals(1500, sketch.LH);
        assertEquals(200f, sketch.buffIHR[0]);
        assertEquals(-200f, sketch.buffIHR[250]);
        assertTrue(sketch.buffIHA[249] > 0 && sketch.buffIHA[499] < 0);
    }

    @Test
    @Order(6)
    void executeUserCodePlotsTheUsersData() {
        connect();
        // The double space checks that empty fields are skipped: four numbers give LU = 4, and the
        // reference holds running sums 1, 1+2=3, 3-3=0, 0+4=4.
        sketch.inTextEntry.thetext = "1  2 -3 4";
        execute(sketch.calTextButton, "User code done");
        assertArrayEquals(new boolean[]{true, false, false, false, false, false}, modes());
        assertEquals(4, sketch.LU);
        assertArrayEquals(new float[]{1, 2, -3, 4}, PApplet.subset(sketch.buffUA, 0, 4));
        assertArrayEquals(new float[]{1, 3, 0, 4}, PApplet.subset(sketch.buffUR, 0, 4));
    }

    @Test
    @Order(7)
    void lengthTagsRewindAndCapWhileSamplesWrapAndShortLinesAreSkipped() throws Exception {
        connect();
        StringBuilder many = new StringBuilder();
        // 3501 values are one more than the 3500 slots, so LU is capped at 3500 and value 3501
        // wraps around into slot 0.
        for (int k = 1; k <= 3501; k++) {
            many.append(k).append(' ');
        }
        sketch.inTextEntry.thetext = many.toString();
        execute(sketch.calTextButton, "User code done");
        assertEquals(3500, sketch.LU);
        assertEquals(3501f, sketch.buffUA[0]);
        assertEquals(2f, sketch.buffUA[1]);
        assertEquals(3500f, sketch.buffUA[3499]);

        sketch.inTextEntry.thetext = "9";
        execute(sketch.calTextButton, "User code done");
        assertEquals(1, sketch.LU);
        assertEquals(9f, sketch.buffUA[0]);
        // Slot 1 still holds 2 from the previous run: a shorter run overwrites only its own slots.
        assertEquals(2f, sketch.buffUA[1]);

        // A line written to the board process's input is expected to reach the sketch as a
        // message; the leading newline sends an empty line that must not disturb parsing.
        board.getOutputStream().write("\nmm Still listening\n".getBytes());
        board.getOutputStream().flush();
        waitFor(() -> sketch.outLabel.thetext.equals("Message: Still listening"));
    }

    @Test
    @Order(8)
    void testTrajectoryPlotsTheProfile() {
        connect();
        click(sketch.testtrajectoryTextButton);
        assertEquals("Message: makeTrajectory: Trajectory OK!", sketch.outLabel.thetext);
        assertArrayEquals(new boolean[]{false, false, false, false, false, true}, modes());
        // LT may differ from 1500 by one sample.
        assertEquals(1500, sketch.LT, 1);
        assertEquals(0f, sketch.trajectory[0]);
        assertEquals(-0.015f, sketch.trajectory[1], 1e-6);
        assertEquals(-0.04f, sketch.trajectory[2], 1e-6);
    }

    @Test
    @Order(9)
    void testTrajectoryErrorsKeepThePreviousTrajectory() {
        connect();
        click(sketch.testtrajectoryTextButton);
        // Each failing case below must leave this very array in place (assertSame) and leave LT
        // and the trajectory plot unchanged.
        float[] trajectory = sketch.trajectory;
        int length = sketch.LT;
        String[][] cases = {
            {"-.01 .02 -.01", "350", "Incorrect number of time entries!"},
            {"0.001 -0.001", "3500", "Time array too long, not enough space!"},
            {"0.01 0.01", "100", "Can't reach zero velocity, not enough space."}};
        for (String[] c : cases) {
            sketch.motionTextEntry.thetext = c[0];
            sketch.timeTextEntry.thetext = c[1];
            click(sketch.testtrajectoryTextButton);
            assertEquals("Message: makeTrajectory: " + c[2], sketch.outLabel.thetext);
            assertSame(trajectory, sketch.trajectory);
            assertEquals(length, sketch.LT);
            assertTrue(sketch.showTrajectory);
        }
    }

    @Test
    @Order(10)
    void plotModesSelectOneAndPlotError() {
        connect();
        NU32v2_FinalProject.RadioButton[] buttons = {sketch.userRadioButton, sketch.currentRadioButton,
            sketch.hicurrentRadioButton, sketch.motionRadioButton, sketch.errorRadioButton};
        for (int b = 0; b < buttons.length; b++) {
            // Clearing the flag first makes the click select this button whether or not it was
            // already on.
            buttons[b].selected = false;
            click(buttons[b]);
            boolean[] expected = new boolean[6];
            expected[b] = true;
            assertArrayEquals(expected, modes());
            // Index 2 is the high-current button.
            assertEquals(b == 2 ? 0.0001f : 0.005f, sketch.timescale);
        }
        for (int p = 0; p < sketch.LP; p++) {
            assertEquals(sketch.buffPR[p] - sketch.buffPA[p], sketch.errorP[p]);
        }
    }

    @Test
    @Order(11)
    void saveAndPrintWritesTheScreenAndTheData() throws Exception {
        connect();
        Path png = Paths.get("printscreen.png").toAbsolutePath();
        Path data = Paths.get("finalproject_data.txt").toAbsolutePath();
        Files.deleteIfExists(png);
        Files.deleteIfExists(data);
        click(sketch.saveTextButton);
        assertEquals("Message: File saved!", sketch.outLabel.thetext);
        assertTrue(Files.size(png) > 0);
        List<String> lines = Files.readAllLines(data);
        // One header line of lengths plus 3500 data rows; row k of the buffers is on line k + 1,
        // so lines.get(2) holds index 1.
        assertEquals(3501, lines.size());
        int lp = sketch.LP, li = sketch.LI, lh = sketch.LH, lu = sketch.LU;
        assertEquals(lp + " " + lp + " " + li + " " + li + " " + lh + " " + lh + " " + lu + " " + lu, lines.get(0));
        assertEquals(sketch.buffPA[1] + " " + sketch.buffPR[1] + " " + sketch.buffIA[1] + " " + sketch.buffIR[1] + " "
            + sketch.buffIHA[1] + " " + sketch.buffIHR[1] + " " + sketch.buffUA[1] + " " + sketch.buffUR[1], lines.get(2));
    }

    @Test
    @Order(12)
    void closingTheWindowEndsTheProgram() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Surefire's test class path is preferred when present, since java.class.path under a
        // forked test runner may not list the test classes.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process program = new ProcessBuilder(java, "-cp", classpath, "NU32v2_FinalProjectTest")
            .redirectErrorStream(true).start();
        assertTrue(program.waitFor(60, TimeUnit.SECONDS), "the program ends");
        // Exit code 0 within 60 seconds shows that closing the window ends the JVM normally, and
        // the printed line confirms the port was opened first.
        assertEquals(0, program.exitValue());
        assertTrue(new String(program.getInputStream().readAllBytes()).contains("port open: true"));
    }
}
