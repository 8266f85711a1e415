/*
 * Runs a Processing window that talks to a board over a serial port, sends it control and
 * trajectory settings, and plots the sample data it sends back. Until a port is chosen, draw()
 * shows only the port buttons and help text and mousePressed() only opens the clicked port. After
 * that, the action buttons build one ASCII command line from the five entry boxes and write it to
 * the port. serialEvent() fills eight sample buffers from tagged reply lines, and draw() redraws
 * whichever buffer pair the radio buttons select about 30 times a second. The buffers, their plot
 * lengths, their write indices and the selection flags are shared state: serialEvent() writes
 * them, draw() reads them, and mousePressed() and TestTrajectory() switch between them.
 */
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.core.PFont;
import processing.serial.Serial;

/**
 * Sketch class; the inner GUI classes below are non-static so they can call its drawing methods
 * and read mouseX, mouseY and mousePressed.
 */
public class NU32v2_FinalProject extends PApplet {

    /**
     * Three sizes of the same font: 24 is loaded but not drawn here, 16 is used for the controls,
     * and 12 for the plot axis labels.
     */
    PFont bigfont, smallfont, divfont;

    // Labels and Text Entry boxes
    TextLabel modeLabel;
    TextLabel calLabel;
    TextLabel inLabel;
    TextLabel outLabel;
    TextEntry inTextEntry;
    TextButton calTextButton;

    TextLabel tuneLabel;
    TextLabel controlparamsLabel;
    TextEntry controlparamsTextEntry;
    TextButton tuneTextButton;

    TextLabel controlLabel;
    TextLabel motionLabel;
    TextLabel timeLabel;
    TextLabel motioncontrolLabel;
    TextEntry motionTextEntry;
    TextEntry timeTextEntry;
    TextEntry motioncontrolTextEntry;
    TextButton controlTextButton;
    TextButton testtrajectoryTextButton;
    TextLabel scoreLabel;

    // Buttons for different plot modes
    RadioButton currentRadioButton;
    RadioButton motionRadioButton;
    RadioButton errorRadioButton;
    RadioButton userRadioButton;
    RadioButton hicurrentRadioButton;

    // Plot print screen button
    TextButton saveTextButton;

    // Arrays for plotting
    int MAXARRAYSIZE = 3500;
    /**
     * LP is how many position samples are plotted, and PosA and PosR are the next write slots for
     * actual and reference position; the same pattern repeats for the current, high-rate current
     * and user groups below.
     */
    int LP;                          // Position actual and position reference arrays
    int PosA;
    int PosR;
    float[] buffPA = new float[MAXARRAYSIZE];
    float[] buffPR = new float[MAXARRAYSIZE];
    /**
     * Scratch space that draw() refills with reference minus actual position each frame while the
     * error plot is selected.
     */
    float[] errorP = new float[MAXARRAYSIZE];

    int LI;                          // Current actual and current reference
    int CurrA;
    int CurrR;
    float[] buffIA = new float[MAXARRAYSIZE];
    float[] buffIR = new float[MAXARRAYSIZE];

    int LH;                          // HiCurrent actual and reference array
    int CurrHA;
    int CurrHR;
    float[] buffIHA = new float[MAXARRAYSIZE];
    float[] buffIHR = new float[MAXARRAYSIZE];

    int LU;                          // User defined array
    int UserA;
    int UserR;
    float[] buffUA = new float[MAXARRAYSIZE];
    float[] buffUR = new float[MAXARRAYSIZE];

    /**
     * Holds the position profile from TestTrajectory(); that method swaps in a new array rather
     * than writing into this one.
     */
    float[] trajectory = new float[MAXARRAYSIZE];
    /**
     * True only while the test trajectory is the plot shown; every radio button click and every
     * Execute button clears it.
     */
    Boolean showTrajectory = false;
    /**
     * Number of trajectory points plotted; TestTrajectory() sets it to the generated sample count.
     */
    int LT = MAXARRAYSIZE;
    /**
     * Seconds per sample, used only for the right-hand x-axis label: 0.005 s for the 200 Hz plots
     * and 0.0001 s for the 10 kHz plot.
     */
    float timescale;

    // Serial port stuff
    Serial myPort; // Create object from Serial class
    /**
     * Stays false until a port button is clicked; draw() and mousePressed() switch their whole
     * behaviour on it, and myPort is null while it is false.
     */
    boolean SerialOK;
    int number_serial_buttons;  // the number of devices connected to the serial port
    TextButton[] serialButtons; // create an object for serial/COM ports

    /**
     * Builds every widget at a fixed pixel position below the 1000x500 plot area, makes one button
     * per serial port, and sets the default plot lengths.
     */
    public void setup() {
        size(1000, 655);
        background(230, 230, 230);
        frameRate(30);
        // loadFont reads Processing .vlw font files by name, so these files must be in the
        // sketch's data folder.
        bigfont = loadFont("Gisha-Bold-24.vlw");
        smallfont = loadFont("Gisha-Bold-16.vlw");
        divfont = loadFont("Gisha-Bold-12.vlw");

        modeLabel = new TextLabel(5, 505, 52, 20, smallfont, "Mode");
        calLabel = new TextLabel(255, 505, 150, 20, smallfont, "System Calibration");
        tuneLabel = new TextLabel(255, 505, 185, 20, smallfont, "Current Control Tuning");
        controlLabel = new TextLabel(255, 505, 125, 20, smallfont, "Motion Control");

        motionLabel = new TextLabel(5, 505, 120, 20, smallfont, "Motion Vector:");
        // The default motion and time vectors are a valid pair for TestTrajectory(): three motion
        // entries and two time entries.
        motionTextEntry = new TextEntry(130, 505, 550, 20, smallfont, "-.01 .02 -.01", false);
        timeLabel = new TextLabel(5, 530, 105, 20, smallfont, "Time Vector:");
        timeTextEntry = new TextEntry(115, 530, 565, 20, smallfont, "350 500", false);
        
        controlparamsLabel = new TextLabel(5, 555, 140, 20, smallfont, "I Control Params:");
        controlparamsTextEntry = new TextEntry(150, 555, 530, 20, smallfont, "-.065", false);

        motioncontrolLabel = new TextLabel(5, 580, 190, 20, smallfont, "Motion Control Params:");
        motioncontrolTextEntry = new TextEntry(200, 580, 480, 20, smallfont, "10", false);

        inLabel = new TextLabel(5, 605, 95, 20, smallfont, "User Input:");
        inTextEntry = new TextEntry(105, 605, 575, 20, smallfont, "0", false);
        outLabel = new TextLabel(5, 630, 675, 20, smallfont, "Message:");
        
        testtrajectoryTextButton = new TextButton(700, 505, 135, 20, smallfont, "Test Trajectory");

        calTextButton = new TextButton(700, 530, 155, 20, smallfont, "Execute User Code");
        tuneTextButton = new TextButton(700, 555, 140, 20, smallfont, "Execute I Tuning");
        controlTextButton = new TextButton(700, 580, 135, 20, smallfont, "Execute Control");
        saveTextButton = new TextButton(700, 605, 110, 20, smallfont, "Save & Print");
        scoreLabel = new TextLabel(700, 630, 290, 20, smallfont, "Score:");

        userRadioButton = new RadioButton(880, 505, 110, 20, smallfont, "Plot User", true);
        currentRadioButton = new RadioButton(880, 530, 117, 20, smallfont, "Plot 200Hz I", false);
        hicurrentRadioButton = new RadioButton(880, 555, 117, 20, smallfont, "Plot 10kHz I", false);
        motionRadioButton = new RadioButton(880, 580, 112, 20, smallfont, "Plot Motion", false);
        errorRadioButton = new RadioButton(880, 605, 112, 20, smallfont, "Plot Error", false);

        // The port list is read again for the button labels, so a device that appears or
        // disappears between these calls can make the count and labels disagree.
        SerialOK = false;
        println(Serial.list());
        number_serial_buttons = Serial.list().length;
        serialButtons = new TextButton[number_serial_buttons];
        // Port buttons are stacked 40 px apart starting at y=50; with three ports they sit at
        // y=50, 90 and 130, matching the box drawn in draw().
        for (int b = 0, y0 = 50; b < number_serial_buttons; b++, y0 += 40) {
            serialButtons[b] = new TextButton(50, y0, 165, 20, smallfont, Serial.list()[b]);
        }

        // Starting lengths are used until the board sends an "pl", "il", "hl" or "ul" line; all
        // buffers are zero, so the first plots are flat.
        timescale = 0.005f;
        LP = 1000;
        PosA = 0;
        PosR = 0;

        LI = 1500;
        CurrA = 0;
        CurrR = 0;

        LH = 1500;
        CurrHA = 0;
        CurrHR = 0;

        LU = MAXARRAYSIZE;
        UserA = 0;
        UserR = 0;

        // Every buffer starts at zero so a plot made before any data arrives shows a flat line.
        for (int j = 0; j < MAXARRAYSIZE; j++) {
            buffPA[j] = 0.0f;
            buffPR[j] = 0.0f;
            buffIA[j] = 0.0f;
            buffIR[j] = 0.0f;
            buffIHA[j] = 0.0f;
            buffIHR[j] = 0.0f;
            buffUA[j] = 0.0f;
            buffUR[j] = 0.0f;
            trajectory[j] = 0.0f;
        }
    }

    /**
     * Redraws the whole window each frame: the port picker before a port is chosen, or else the
     * controls and then the plot of the selected data.
     */
    public void draw() {
        //  About 30 times per second (based on frame rate), update and display GUI objects
        // first serial port choices
        int i = 0;
        // Both stay 0 when nothing is plotted, so the y-axis labels then read 0.
        float maxval = 0, minval = 0;

        background(230, 230, 230); // redraw background every time through draw() to "clear" things
        if (!SerialOK) { // Waiting for serial port selection before assigning to "SerialOK"
            fill(255);  // white
            // The white box grows 40 px per port to enclose the buttons; with two ports it is 115
            // px tall.
            rect(45, 15, 175, 35 + number_serial_buttons * 40);  // define button rectangle size
            fill(0);  // black
            textFont(smallfont);
            text("Serial Ports", 55, 40);   // instruction text in the window for activity following
            for (int idx = 0; idx < number_serial_buttons; idx++) {  // loop of serial buttons to display them
                serialButtons[idx].update();  // defined below
                serialButtons[idx].display();  // defined below
            }

            textFont(smallfont);
            fill(0);
            text("Welcome to the NU32v2 Final Project Tool", 255, 40);
            text("Use this GUI to send control and trajectory parameters to your NU32v2.", 255, 90);
            text(" ", 255, 115);
            text("A few things about this GUI:", 255, 140);
            text("    - A selected text entry box has no border around it", 255, 165);
            text("    - Text added to a text entry box is always appended to the end, you cannot use the arrow ", 255, 190);
            text("      keys to append to the middle of a text entry box", 255, 215);
            text("    - Pressing 'delete' will clear the text in a text entry box", 255, 240);
            text(" ", 255, 265);
            text("Clicking the 'Save & Print' button will save a .png of the current screen and save", 255, 290);
            text("'finalproject_data.txt'. Use 'plot_data.m' in the 'ME333FinalProject' folder to", 255, 315);
            text("access the data in 'finalproject_data.txt' and plot it in MATLAB", 255, 340);
            text(" ", 255, 365);
            text(" ", 255, 390);
            text(" ", 255, 415);
            text(" ", 255, 440);
            text(" ", 255, 465);
        } else {  // SerialOK

            // Display text labels and text entry boxes (defined at top)
            inLabel.display();
            // Entry boxes and buttons call update() before display() so their hover and press
            // colours reflect this frame's mouse position.
            inTextEntry.update();
            inTextEntry.display();
            outLabel.display();
            calTextButton.update();  // Highlight when hovering over
            calTextButton.display();
            controlparamsLabel.display();
            controlparamsTextEntry.update();
            controlparamsTextEntry.display();
            tuneTextButton.update();
            tuneTextButton.display();
            motionLabel.display();
            timeLabel.display();
            motioncontrolLabel.display();
            scoreLabel.display();
            motionTextEntry.update();
            motionTextEntry.display();
            timeTextEntry.update();
            timeTextEntry.display();
            motioncontrolTextEntry.update();
            motioncontrolTextEntry.display();
            controlTextButton.update();  // Highlight when hovering over
            controlTextButton.display();
            testtrajectoryTextButton.update();
            testtrajectoryTextButton.display();
            scoreLabel.display();

            // Display plot mode radio buttons (defined at top)
            currentRadioButton.update();
            currentRadioButton.display();
            hicurrentRadioButton.update();
            hicurrentRadioButton.display();
            motionRadioButton.update();
            motionRadioButton.display();
            errorRadioButton.update();
            errorRadioButton.display();
            userRadioButton.update();
            userRadioButton.display();
            saveTextButton.update();
            saveTextButton.display();

            // Scale and label plots on plot window
            textFont(divfont);
            fill(255);
            rect(0, 0, 1000, 500);
            for (int gx = 0; gx < 1000; gx += 100) {
                line(gx, 0, gx, 10);
                line(gx, 490, gx, 500);
            }
            // Plot dots are drawn without outlines; stroke is turned back on at the end of draw().
            noStroke();

            // Length of the data set drawn last; it sets the right-hand time label, and stays 0 if
            // nothing is plotted.
            int LL = 0;

            // The point counter i is shared by the plot loops below
            if (showTrajectory) {
                timescale = 0.005f;
                // The trajectory is scaled by its own minimum and maximum, so it always fills the
                // plot height.
                if (LT > 0) {
                    maxval = max(subset(trajectory, 0, LT));
                    minval = min(subset(trajectory, 0, LT));
                    LL = LT;
                    fill(237, 7, 188);
                    text("test traj", 2, 50);
                    for (; i < LT; i++) {
                        fill(237, 7, 188);
                        // x maps sample index 0..LT onto pixels 10..990, and y maps minval..maxval
                        // onto 490..10 so larger values sit higher; with LT=1000, i=500 lands at
                        // x=500, and a value midway between min and max at y=250.
                        ellipse(map(i, 0, LT, 10, 990), 500 - map(trajectory[i], minval, maxval, 10, 490), 4, 4);
                    }
                }
            }
            
            // Check mode and plot corresponding data set
            if (motionRadioButton.selected) {
                timescale = 0.005f;
                if (LP > 0) {
                    // Actual and reference share one min/max so the two traces are drawn on the
                    // same scale.
                    maxval = max(max(subset(buffPA, 0, LP)), max(subset(buffPR, 0, LP)));
                    minval = min(min(subset(buffPA, 0, LP)), min(subset(buffPR, 0, LP)));
                    LL = LP;
                    fill(255, 0, 0);
                    text("act pos", 2, 50);
                    fill(0, 255, 0);
                    text("ref pos", 2, 65);
                    for (; i < LP; i++) {
                        fill(255, 0, 0);
                        ellipse(map(i, 0, LP, 10, 990), 500 - map(buffPA[i], minval, maxval, 10, 490), 4, 4);
                        fill(0, 255, 0);
                        ellipse(map(i, 0, LP, 10, 990), 500 - map(buffPR[i], minval, maxval, 10, 490), 4, 4);
                    }
                }
            } else if (errorRadioButton.selected) {
                timescale = 0.005f;
                if (LP > 0) {
                    // Error is reference minus actual, so a positive value means the actual
                    // position is below the reference.
                    for (int p = 0; p < LP; p++) {
                        errorP[p] = buffPR[p] - buffPA[p];
                    }
                    // Zero is forced into the range so the green zero line always stays inside the
                    // plot; errors between 0.1 and 0.3 give a range of 0 to 0.3.
                    maxval = max(max(subset(errorP, 0, LP)), 0);
                    minval = min(min(subset(errorP, 0, LP)), 0);
                    LL = LP;
                    fill(255, 0, 0);
                    text("motion error", 2, 50);
                    fill(0, 255, 0);
                    text("zero", 2, 65);
                    // This loop uses its own counter p, so it always starts at sample 0 regardless
                    // of i.
                    for (int p = 0; p < LP; p++) {
                        fill(255, 0, 0);
                        ellipse(map(p, 0, LP, 10, 990), 500 - map(errorP[p], minval, maxval, 10, 490), 4, 4);
                        fill(0, 255, 0);
                        ellipse(map(p, 0, LP, 10, 990), 500 - map(0, minval, maxval, 10, 490), 4, 4);
                    }
                }
            } else if (currentRadioButton.selected) {
                timescale = 0.005f;
                if (LI > 0) {
                    maxval = max(max(subset(buffIA, 0, LI)), max(subset(buffIR, 0, LI)));
                    minval = min(min(subset(buffIA, 0, LI)), min(subset(buffIR, 0, LI)));
                    LL = LI;
                    fill(0, 0, 255);
                    text("act cur", 2, 50);
                    fill(150, 15, 150);
                    text("ref cur", 2, 65);
                    for (; i < LI; i++) {
                        fill(0, 0, 255);
                        ellipse(map(i, 0, LI, 10, 990), 500 - map(buffIA[i], minval, maxval, 10, 490), 4, 4);
                        fill(150, 15, 150);
                        ellipse(map(i, 0, LI, 10, 990), 500 - map(buffIR[i], minval, maxval, 10, 490), 4, 4);
                    }
                }
            } else if (hicurrentRadioButton.selected) {
                // The 10 kHz plot uses a 0.0001 s step, so LH=1500 samples label the right edge
                // x=0.15s.
                timescale = 0.0001f;
                if (LH > 0) {
                    maxval = max(max(subset(buffIHA, 0, LH)), max(subset(buffIHR, 0, LH)));
                    minval = min(min(subset(buffIHA, 0, LH)), min(subset(buffIHR, 0, LH)));
                    LL = LH;
                    fill(0, 0, 255);
                    text("act cur", 2, 50);
                    fill(150, 15, 150);
                    text("ref cur", 2, 65);
                    for (; i < LH; i++) {
                        fill(0, 0, 255);
                        ellipse(map(i, 0, LH, 10, 990), 500 - map(buffIHA[i], minval, maxval, 10, 490), 4, 4);
                        fill(150, 15, 150);
                        ellipse(map(i, 0, LH, 10, 990), 500 - map(buffIHR[i], minval, maxval, 10, 490), 4, 4);
                    }
                }
            } else if (userRadioButton.selected) {
                timescale = 0.005f;
                if (LU > 0) {
                    maxval = max(max(subset(buffUA, 0, LU)), max(subset(buffUR, 0, LU)));
                    minval = min(min(subset(buffUA, 0, LU)), min(subset(buffUR, 0, LU)));
                    LL = LU;
                    fill(252, 156, 0);
                    text("user 1", 2, 50);
                    fill(0, 252, 246);
                    text("user 2", 2, 65);
                    for (; i < LU; i++) {
                        fill(252, 156, 0);
                        // buffUR is drawn in the "user 1" colour and buffUA in the "user 2"
                        // colour.
                        ellipse(map(i, 0, LU, 10, 990), 500 - map(buffUR[i], minval, maxval, 10, 490), 4, 4);
                        fill(0, 252, 246);
                        ellipse(map(i, 0, LU, 10, 990), 500 - map(buffUA[i], minval, maxval, 10, 490), 4, 4);
                    }
                }
            }
            fill(0);
            text("x=0", 2, 12);
            // The right-hand label is the plotted duration: 0.005 s times 1000 samples prints
            // x=5.00s.
            text("x=" + nf(timescale * LL, 1, 2) + "s", 920, 12);
            // nf pads to at least two integer digits with two decimals, so 3.5 prints as 03.50.
            text("y=" + nf(minval, 2, 2), 2, 495);
            text("y=" + nf(maxval, 2, 2), 2, 28);
            stroke(0);
        }
    }

    /**
     * Before a port is chosen, a click can only open a port; afterwards each widget under the
     * mouse handles the click in turn.
     */
    public void mousePressed() {
        int b;

        if (!SerialOK) {  // Only check for available ports in the if{} right after startup
            for (b = 0; b < number_serial_buttons; b++) {  // loop through active serial ports
                if (serialButtons[b].over()) {
                    // Opens the port named on the clicked button at 115200 baud; the board must
                    // use the same rate.
                    myPort = new Serial(this, serialButtons[b].thetext, 115200); // COM port, bit rate
                    // serialEvent() then fires once per complete newline-terminated line, which is
                    // what its readStringUntil('\n') expects.
                    myPort.bufferUntil('\n');  // Don't generate a serialEvent() unless you get a newline character:
                    SerialOK = true;          // ready for calls to draw(), serialEvent(), etc.
                }
            }
            // Returns so the click that chose the port is not also handled as a click on the
            // controls, which start being drawn next frame.
            return;
        } else {

            // Text entry boxes
            if (inTextEntry.over()) {
                // Each entry box is selected only if this click landed inside it; the boxes do not
                // overlap, so a click elsewhere clears focus and at most one box has focus.
                inTextEntry.selected = true;
            } else {
                inTextEntry.selected = false;
            }
            
            // Sends command 2 with every entry box's values and switches to the user plot where
            // the reply data will land.
            if (calTextButton.over()) {
                outLabel.thetext = "Message: ";
                sendSerialData(2);
                userRadioButton.selected = true;
                currentRadioButton.selected = false;
                hicurrentRadioButton.selected = false;
                motionRadioButton.selected = false;
                errorRadioButton.selected = false;
                showTrajectory = false;
                timescale = 0.005f;
            }

            if (controlparamsTextEntry.over()) {
                controlparamsTextEntry.selected = true;
            } else {
                controlparamsTextEntry.selected = false;
            }

            // Sends command 1 and switches to the 10 kHz current plot with its 0.0001 s time step.
            if (tuneTextButton.over()) {
                outLabel.thetext = "Message: ";
                sendSerialData(1);
                userRadioButton.selected = false;
                currentRadioButton.selected = false;
                hicurrentRadioButton.selected = true;
                motionRadioButton.selected = false;
                showTrajectory = false;
                errorRadioButton.selected = false;
                timescale = 0.0001f;
            }

            if (motionTextEntry.over()) {
                motionTextEntry.selected = true;
            } else {
                motionTextEntry.selected = false;
            }

            if (timeTextEntry.over()) {
                timeTextEntry.selected = true;
            } else {
                timeTextEntry.selected = false;
            }

            if (motioncontrolTextEntry.over()) {
                motioncontrolTextEntry.selected = true;
            } else {
                motioncontrolTextEntry.selected = false;
            }
            
            // Sends command 0 and switches to the position plot.
            if (controlTextButton.over()) {
                outLabel.thetext = "Message: ";
                sendSerialData(0);
                userRadioButton.selected = false;
                currentRadioButton.selected = false;
                hicurrentRadioButton.selected = false;
                motionRadioButton.selected = true;
                showTrajectory = false;
                errorRadioButton.selected = false;
                timescale = 0.005f;
            }
            
            // Computes the trajectory locally and sends nothing over the serial port.
            if (testtrajectoryTextButton.over()){
                outLabel.thetext = "Message: ";
                TestTrajectory();
                timescale = 0.005f;
            }

            // Check Radio Buttons
            if (userRadioButton.over()) {
                // flip() toggles the clicked mode and the other modes are cleared, so clicking the
                // selected mode again leaves no data plotted.
                userRadioButton.flip();
                motionRadioButton.selected = false;
                hicurrentRadioButton.selected = false;
                currentRadioButton.selected = false;
                showTrajectory = false;
                errorRadioButton.selected = false;
            }

            if (currentRadioButton.over()) {
                currentRadioButton.flip();
                userRadioButton.selected = false;
                hicurrentRadioButton.selected = false;
                motionRadioButton.selected = false;
                showTrajectory = false;
                errorRadioButton.selected = false;
            }

            if (hicurrentRadioButton.over()) {
                hicurrentRadioButton.flip();
                currentRadioButton.selected = false;
                userRadioButton.selected = false;
                motionRadioButton.selected = false;
                showTrajectory = false;
                errorRadioButton.selected = false;
            }

            if (motionRadioButton.over()) {
                hicurrentRadioButton.selected = false;
                motionRadioButton.flip();
                userRadioButton.selected = false;
                currentRadioButton.selected = false;
                showTrajectory = false;
                errorRadioButton.selected = false;
            }

            if (errorRadioButton.over()) {
                hicurrentRadioButton.selected = false;
                errorRadioButton.flip();
                userRadioButton.selected = false;
                currentRadioButton.selected = false;
                showTrajectory = false;
                motionRadioButton.selected = false;
            }


            // Check Print Button
            if (saveTextButton.over()) {
                // Saves the window as an image, then writes a text file whose first line gives
                // each plot length twice, once for each column of its pair.
                save("printscreen.png");
                PrintWriter output = createWriter("finalproject_data.txt");
                output.println(LP + " " + LP + " " + LI + " " + LI + " " + LH + " " + LH + " " + LU + " " + LU);
                // All MAXARRAYSIZE rows are written whatever the lengths; each row has eight
                // columns in the order position actual, position reference, current actual and
                // reference, 10 kHz current actual and reference, then user A and user R.
                for (int row = 0; row < MAXARRAYSIZE; row++) {
                    output.println(buffPA[row] + " " + buffPR[row] + " " + buffIA[row] + " " + buffIR[row] + " " + buffIHA[row] + " " + buffIHR[row] + " " + buffUA[row] + " " + buffUR[row]);
                }
                output.flush(); // Writes the remaining data to the file
                output.close(); // Finishes the file
                outLabel.thetext = "Message: File saved!";
            }

        }
    }

    /**
     * Edits whichever entry box has focus. BACKSPACE drops the last character, DELETE empties the
     * box, RETURN, ENTER and coded keys (shift, arrows) are ignored, and any other key is appended
     * at the end.
     */
    public void keyReleased() {
        // A key goes to every selected box, and mousePressed() leaves at most one selected; if no
        // box has focus the key is ignored.
        if (inTextEntry.selected) {
            if (key == BACKSPACE) {
                if (inTextEntry.thetext.length() > 0) {
                    inTextEntry.thetext = inTextEntry.thetext.substring(0, inTextEntry.thetext.length() - 1);
                }
            } else if (key == DELETE) {
                inTextEntry.thetext = "";
            } else if (key != RETURN && key != ENTER && key != CODED) {
                inTextEntry.thetext += key;
            }
        }
        
        if (controlparamsTextEntry.selected) {
            if (key == BACKSPACE) {
                if (controlparamsTextEntry.thetext.length() > 0) {
                    controlparamsTextEntry.thetext = controlparamsTextEntry.thetext.substring(0, controlparamsTextEntry.thetext.length() - 1);
                }
            } else if (key == DELETE) {
                controlparamsTextEntry.thetext = "";
            } else if (key != RETURN && key != ENTER && key != CODED) {
                controlparamsTextEntry.thetext += key;
            }
        }

        if (motionTextEntry.selected) {
            if (key == BACKSPACE) {
                if (motionTextEntry.thetext.length() > 0) {
                    motionTextEntry.thetext = motionTextEntry.thetext.substring(0, motionTextEntry.thetext.length() - 1);
                }
            } else if (key == DELETE) {
                motionTextEntry.thetext = "";
            } else if (key != RETURN && key != ENTER && key != CODED) {
                motionTextEntry.thetext += key;
            }
        }

        if (timeTextEntry.selected) {
            if (key == BACKSPACE) {
                if (timeTextEntry.thetext.length() > 0) {
                    timeTextEntry.thetext = timeTextEntry.thetext.substring(0, timeTextEntry.thetext.length() - 1);
                }
            } else if (key == DELETE) {
                timeTextEntry.thetext = "";
            } else if (key != RETURN && key != ENTER && key != CODED) {
                timeTextEntry.thetext += key;
            }
        }

        if (motioncontrolTextEntry.selected) {
            if (key == BACKSPACE) {
                if (motioncontrolTextEntry.thetext.length() > 0) {
                    motioncontrolTextEntry.thetext = motioncontrolTextEntry.thetext.substring(0, motioncontrolTextEntry.thetext.length() - 1);
                }
            } else if (key == DELETE) {
                motioncontrolTextEntry.thetext = "";
            } else if (key != RETURN && key != ENTER && key != CODED) {
                motioncontrolTextEntry.thetext += key;
            }
        }
        
    }

    /**
     * Builds a sample-by-sample position profile from the motion vector (a velocity change per
     * sample) and the time vector (sample counts per segment), then shows it as a plot on its own.
     */
    public void TestTrajectory() {
        // Get motion and time profile data
        float[] motionProfile = PApplet.parseFloat(splitTokens(motionTextEntry.thetext, " "));
        float[] timeProfile = PApplet.parseFloat(splitTokens(timeTextEntry.thetext, " "));
        int i, j, low, high, n = 0, k = 0;
        float s = 1.0f;
        
        //Make sure time array length is correct
        low = timeProfile.length;
        // There must be one more motion entry than time entries; the extra last motion entry is
        // used only to bring the velocity back to zero after the timed segments.
        high = motionProfile.length-1;
        if(low != high){
            outLabel.thetext = "Message: makeTrajectory: Incorrect number of time entries!";
            println("Message: makeTrajectory: Incorrect number of time entries!");
            return;
        }
        
        low = 0;
        high = 0;
        float[] trajectoryX = new float[MAXARRAYSIZE];
        float[] trajectoryV = new float[MAXARRAYSIZE];
        
        // Make sure execution time is possible
        for(i = 0; i < timeProfile.length; i++){
            // The total sample count is truncated to an int at each step; the timed loop writes
            // indices 1..total, so the total must be below MAXARRAYSIZE.
            high = (int)(high + timeProfile[i]);
        }
        if(high >= MAXARRAYSIZE){
            outLabel.thetext = "Message: makeTrajectory: Time array too long, not enough space!";
            return;
        }
        
        //Get trajectory and velocity profiles
        trajectoryX[0] = 0;
        trajectoryV[0] = 0;
        i = 0;
        n = 0;
        // i and n advance together, so both index the same sample; each step adds the segment's
        // motion entry to the velocity, then adds the new velocity plus half that entry to the
        // position.
        for(j = 0; j < timeProfile.length; j++){
            for(k = 0; k < timeProfile[j]; k++){
                i = i+1;
                trajectoryV[i] = trajectoryV[i-1]+motionProfile[j];
                n = n+1;
                trajectoryX[n] = trajectoryX[n-1]+trajectoryV[n]+motionProfile[j]/2;
            }    
        }
        
        // Keep applying the last motion entry until the velocity reaches zero
        if(trajectoryV[i]<0){s = -1.0f;}
        // After the for loop j equals the number of time entries, so motionProfile[j] is the extra
        // last motion entry; the i+1 bound keeps writes inside the array when that entry pushes
        // the velocity the wrong way or too slowly.
        while((trajectoryV[i]*s > 0)&&(i+1<MAXARRAYSIZE)){
                i = i+1;
                trajectoryV[i] = trajectoryV[i-1]+motionProfile[j];
                n = n+1;
                trajectoryX[n] = trajectoryX[n-1]+trajectoryV[i]+motionProfile[j]/2;
        }
        
        // Reached when the array filled before the velocity got to zero; the old trajectory and
        // plot state are left unchanged.
        if(trajectoryV[i]*s > 0){
            outLabel.thetext = "Message: makeTrajectory: Can't reach zero velocity, not enough space.";
            return;
        }
        
        // Only now is the displayed trajectory replaced, and all radio buttons are cleared so the
        // trajectory is the only plot shown.
        LT = n;
        trajectory = trajectoryX;
        outLabel.thetext = "Message: makeTrajectory: Trajectory OK!";
        showTrajectory = true;
        motionRadioButton.selected = false;
        errorRadioButton.selected = false;
        userRadioButton.selected = false;
        currentRadioButton.selected = false;
        hicurrentRadioButton.selected = false;
    }
    
    public void sendSerialData(int cmd) {
        // use the serial port to send data values out as ASCII text
        int q = 0;

        // Each box is split on spaces and converted with PApplet.parseFloat, so an empty box
        // yields a group with a count of 0.
        float[] inData = PApplet.parseFloat(splitTokens(inTextEntry.thetext, " "));
        
        float[] controlparamsData = PApplet.parseFloat(splitTokens(controlparamsTextEntry.thetext, " "));

        float[] motionData = PApplet.parseFloat(splitTokens(motionTextEntry.thetext, " "));

        float[] timeData = PApplet.parseFloat(splitTokens(timeTextEntry.thetext, " "));
        
        float[] motioncontrolData = PApplet.parseFloat(splitTokens(motioncontrolTextEntry.thetext, " "));
        
        // With the default boxes and cmd 0 the message is "0 5 * 3 -0.01 0.02 -0.01 * 2 350.0
        // 500.0 * 1 -0.065 * 1 0.0 * 1 10.0 * " followed by a carriage return, since Java prints
        // floats with at least one decimal.
        String message = str(cmd) + " 5 * " + motionData.length + " ";
        for (q = 0; q < motionData.length; q++) {
            message = message + motionData[q] + " ";
        }
        message += "* ";
        
        message += timeData.length + " ";
        for (q = 0; q < timeData.length; q++) {
            message = message + timeData[q] + " ";
        }
        message += "* ";
        
        message += controlparamsData.length + " ";
        for (q = 0; q < controlparamsData.length; q++) {
            message = message + controlparamsData[q] + " ";
        }
        message += "* ";
        
        message += inData.length + " ";
        for (q = 0; q < inData.length; q++) {
            message = message + inData[q] + " ";
        }
        message += "* ";

        message += motioncontrolData.length + " ";
        for (q = 0; q < motioncontrolData.length; q++) {
            message = message + motioncontrolData[q] + " ";
        }
        message += "* ";
        
        // The carriage return marks the end of the command for the board.
        message += "\r";
        // Only mousePressed() calls this method, and only after a port was opened, so myPort is
        // set here.
        myPort.write(message);
    }

    /**
     * Handles one newline-terminated reply line: length tags reset a group, value tags append one
     * sample, and "ss" and "mm" update the score and message labels.
     */
    public void serialEvent(Serial thisPort) {
        try {
            if (SerialOK) {
                String inString = thisPort.readStringUntil('\n');
                // Lines are ignored until a port has been opened and a line holds at least a tag,
                // a separator and one value character.
                if (inString != null && trim(inString).length() >= 3) {
                    inString = trim(inString);
                    // Each line is a two-letter tag, one separator character, then the value. For
                    // example "pa 1.25" gives tag "pa" and value "1.25". Shorter trimmed lines
                    // carry no value and are skipped.
                    String inVar = inString.substring(0, 2);
                    String inVal = inString.substring(3, inString.length());

                    // A length line sets how many samples to plot and rewinds both write indices,
                    // so the next run overwrites from slot 0; "pl 5000" is capped to 3500.
                    if (inVar.equals("pl")) {
                        LP = PApplet.parseInt(inVal);
                        if (LP >= MAXARRAYSIZE) {
                            LP = MAXARRAYSIZE;
                        }
                        PosA = 0;
                        PosR = 0;
                    } else if (inVar.equals("pa")) {
                        // Each value tag writes at its own index and wraps to 0 past the buffer
                        // end, so writes always stay inside the array.
                        buffPA[PosA] = PApplet.parseFloat(inVal);
                        PosA++;
                        if (PosA >= MAXARRAYSIZE) {
                            PosA = 0;
                        }
                    } else if (inVar.equals("pr")) {
                        buffPR[PosR] = PApplet.parseFloat(inVal);
                        PosR++;
                        if (PosR >= MAXARRAYSIZE) {
                            PosR = 0;
                        }
                    } else if (inVar.equals("il")) {
                        LI = PApplet.parseInt(inVal);
                        if (LI >= MAXARRAYSIZE) {
                            LI = MAXARRAYSIZE;
                        }
                        CurrA = 0;
                        CurrR = 0;
                    } else if (inVar.equals("ia")) {
                        buffIA[CurrA] = PApplet.parseFloat(inVal);
                        CurrA++;
                        if (CurrA >= MAXARRAYSIZE) {
                            CurrA = 0;
                        }
                    } else if (inVar.equals("ir")) {
                        buffIR[CurrR] = PApplet.parseFloat(inVal);
                        CurrR++;
                        if (CurrR >= MAXARRAYSIZE) {
                            CurrR = 0;
                        }
                    } else if (inVar.equals("hl")) {
                        LH = PApplet.parseInt(inVal);
                        if (LH >= MAXARRAYSIZE) {
                            LH = MAXARRAYSIZE;
                        }
                        CurrHA = 0;
                        CurrHR = 0;
                    } else if (inVar.equals("ha")) {
                        buffIHA[CurrHA] = PApplet.parseFloat(inVal);
                        CurrHA++;
                        if (CurrHA >= MAXARRAYSIZE) {
                            CurrHA = 0;
                        }
                    } else if (inVar.equals("hr")) {
                        buffIHR[CurrHR] = PApplet.parseFloat(inVal);
                        CurrHR++;
                        if (CurrHR >= MAXARRAYSIZE) {
                            CurrHR = 0;
                        }
                    } else if (inVar.equals("ul")) {
                        LU = PApplet.parseInt(inVal);
                        if (LU >= MAXARRAYSIZE) {
                            LU = MAXARRAYSIZE;
                        }
                        UserA = 0;
                        UserR = 0;
                    } else if (inVar.equals("ua")) {
                        buffUA[UserA] = PApplet.parseFloat(inVal);
                        UserA++;
                        if (UserA >= MAXARRAYSIZE) {
                            UserA = 0;
                        }
                    } else if (inVar.equals("ur")) {
                        buffUR[UserR] = PApplet.parseFloat(inVal);
                        UserR++;
                        if (UserR >= MAXARRAYSIZE) {
                            UserR = 0;
                        }
                    } else if (inVar.equals("ss")) {
                        // The rest of the line after the tag is shown as is; unknown tags fall
                        // through and are ignored.
                        scoreLabel.thetext = "Score: " + inVal;
                    } else if (inVar.equals("mm")) {
                        outLabel.thetext = "Message: " + inVal;
                    }
                }
            }
        } catch (NullPointerException e) {
            println("nullpointer in serial");
        }
    }

    /**
     * Releases the serial port, if one was opened, before letting Processing shut the sketch down.
     */
    @Override
    public void stop() {
        try {
            if (SerialOK) {
                myPort.clear();
                myPort.stop();
            }
            super.stop();
        } catch (NullPointerException e) {
            println("NullPointerException in stop");
        }
    }

    /**
     * Base for the widgets: a rectangle plus hover and press flags that the subclasses refresh
     * each frame.
     */
    class NUGuiObject {
        int x, y, w, h;  // integer location, width and length
        int basecolor, highlightcolor, clickcolor;
        PFont thefont;
        boolean over = false;
        boolean pressed = false;

        /**
         * Depends on over having been refreshed first; it uses Processing's mousePressed field,
         * which stays true while a mouse button is held.
         */
        public void pressed() {
            if (over && mousePressed) {
                pressed = true;
            } else {
                pressed = false;
            }
        }

        /**
         * The test includes the edges: a button at x=700 with w=135 counts as hovered for mouseX
         * from 700 through 835. The parameters hide the fields of the same names.
         */
        public boolean overRect(int x, int y, int w, int h) {
            // common function to determine if mouse hovering over
            if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
                return true;
            } else {
                return false;
            }
        }
    }  // end NUGuiObject class

    /**
     * Clickable label whose colour shows idle, hovered or held; click actions themselves are
     * handled in mousePressed().
     */
    class TextButton extends NUGuiObject {
        String thetext;
        int bgcolor;

        TextButton(int nx, int ny, int nw, int nh, PFont nthefont, String ntext) {
            x = nx;  // instance variables
            y = ny;
            w = nw;
            h = nh;
            thefont = nthefont;
            thetext = ntext;
            basecolor = color(52, 173, 232);
            highlightcolor = color(0, 102, 153);
            clickcolor = color(152, 200, 224);
        }

        /**
         * A held press takes priority over hover, which takes priority over the idle colour.
         */
        public void update() {
            over();  // must call over first, over = true or false
            pressed();  // then call pressed (which requires over = true/false)
            if (pressed) {
                bgcolor = clickcolor;
            } else if (over) {
                bgcolor = highlightcolor;
            } else {
                bgcolor = basecolor;
            }
        }

        public boolean over() {
            if (overRect(x, y, w, h)) {
                over = true;
                return true;
            } else {
                over = false;
                return false;
            }
        }

        public void display() {
            textFont(thefont);
            fill(bgcolor);
            rect(x, y, w, h);  // x, y, w, h
            fill(255, 255, 255);
            // Text baseline is 5 px above the bottom edge, so it fits the 20 px rows used here.
            text(thetext, x + 5, y + h - 5);
        }
    }  // end TextButton class

    /**
     * Static text box; it has no hover colour, and its text is reassigned to show messages and the
     * score.
     */
    class TextLabel extends NUGuiObject {
        String thetext;
        int bgcolor;

        TextLabel(int nx, int ny, int nw, int nh, PFont nthefont, String ntext) {
            x = nx;  // instance variables
            y = ny;
            w = nw;
            h = nh;
            thefont = nthefont;
            thetext = ntext;
            basecolor = color(235, 235, 235);
        }

        public void update() {
        }

        public boolean over() {
            if (overRect(x, y, w, h)) {
                over = true;
                return true;
            } else {
                over = false;
                return false;
            }
        }

        public void display() {
            textFont(thefont);
            fill(basecolor);
            rect(x, y, w, h);  // x, y, w, h
            fill(0, 0, 0);
            text(thetext, x + 5, y + h - 5);
        }
    }  // end TextLabel class

    /**
     * Plot mode toggle; selected is the flag draw() checks, and mousePressed() keeps the other
     * modes cleared.
     */
    class RadioButton extends NUGuiObject {
        String thetext;
        int bgcolor;
        Boolean selected;

        RadioButton(int nx, int ny, int nw, int nh, PFont nthefont, String ntext, Boolean nselected) {
            x = nx;  // instance variables
            y = ny;
            w = nw;
            h = nh;
            thefont = nthefont;
            thetext = ntext;
            basecolor = color(52, 232, 173);
            highlightcolor = color(0, 153, 102);
            clickcolor = color(152, 224, 200);
            selected = nselected;
        }

        public void update() {
            over();  // must call over first, over = true or false
            pressed();  // then call pressed (which requires over = true/false)
            if (pressed) {
                bgcolor = clickcolor;
            } else if (over) {
                bgcolor = highlightcolor;
            } else {
                bgcolor = basecolor;
            }
        }

        public boolean over() {
            if (overRect(x, y, w, h)) {
                over = true;
                return true;
            } else {
                over = false;
                return false;
            }
        }

        public void flip() {
            selected = !selected;
        }

        public void display() {
            textFont(thefont);
            fill(bgcolor);
            rect(x, y, w, h);  // x, y, w, h
            fill(255, 255, 255);
            // The label starts 20 px in to leave room for the indicator circle.
            text(thetext, x + 20, y + h - 5);
            fill(0, 0, 0);
            if (selected) {
                fill(0, 0, 0);
            } else {
                fill(255, 255, 255);
            }
            // The indicator circle is filled black when selected and white when not.
            ellipse(x + 10, y + 10, 10, 10);
        }
    }  // end RadioButton class

    /**
     * Editable text box; keyReleased() changes thetext while selected is true.
     */
    class TextEntry extends NUGuiObject {
        String thetext;
        int bgcolor;
        Boolean selected;

        TextEntry(int nx, int ny, int nw, int nh, PFont nthefont, String ntext, boolean nselected) {
            x = nx;  // instance variables
            y = ny;
            w = nw;
            h = nh;
            thefont = nthefont;
            thetext = ntext;
            basecolor = color(255, 255, 255);
            highlightcolor = color(0, 102, 153);
            clickcolor = color(152, 200, 224);
            selected = nselected;
        }

        public void update() {
            over();  // must call over first, over = true or false
            pressed();  // then call pressed (which requires over = true/false)
            if (pressed) {
                bgcolor = clickcolor;
            } else if (over) {
                bgcolor = highlightcolor;
            } else {
                bgcolor = basecolor;
            }
        }

        public boolean over() {
            if (overRect(x, y, w, h)) {
                over = true;
                return true;
            } else {
                over = false;
                return false;
            }
        }

        public void display() {
            textFont(thefont);
            // Always filled with basecolor, so the hover colour from update() is not shown. A
            // selected box gets a white border on a white fill, which appears as no border.
            fill(basecolor);
            if (selected) {
                stroke(255, 255, 255);
            } else {
                stroke(0, 0, 0);
            }
            rect(x, y, w, h);  // x, y, w, h
            fill(0, 0, 0);
            text(thetext, x + 5, y + h - 5);
            // Resets the stroke to black so the white selected border does not carry over to later
            // shapes.
            stroke(0, 0, 0);
        }
    }  // end TextEntry class

    /**
     * Starts the sketch by class name through Processing's launcher; the bgcolor option sets the
     * window background outside the sketch area.
     */
    public static void main(String[] args) {
        PApplet.main(new String[]{"--bgcolor=#F0F0F0", "NU32v2_FinalProject"});
    }
}
