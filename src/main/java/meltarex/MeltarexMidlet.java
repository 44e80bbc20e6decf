/*
 * Runs the game as a MIDlet. The constructor builds the display and the TrackCanvas, and the first
 * startApp shows a splash screen driven by its own thread. pauseApp moves a running race into the
 * canvas's pause state, and resume restarts the canvas thread. The class also keeps one best score
 * per level in a record store. loadScores fills the in-memory scores array that checkScore and
 * saveScore then read and update, so loadScores must run before either of them.
 */
package meltarex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.SplashScreen;
import unnamed.TrackCanvas;

public class MeltarexMidlet extends MIDlet {

    public Display display;
    public TrackCanvas canvas;
    public boolean notStarted;//true until the first startApp
    public boolean soundOn;
    public boolean musicOn;
    public boolean vibrationEnabled;
    public int volume;
    public int sessionValue;
    public int selectedLevel;
    public int selectedRow;

    public static MeltarexMidlet instance;

    /**
     * One slot per level, levelCount of them. Each slot holds either an empty Vector or a
     * three-element Vector of Integer score, String name and Integer record id.
     */
    public Vector[] scores;
    public String recordName;
    public final int maxRecords;
    public final int levelCount;

    //************************************************************
    //Public methods
    public MeltarexMidlet() {
        // maxRecords is used only as the initial capacity of the score vectors; levelCount sets
        // the length of scores.
        maxRecords = 3;
        levelCount = 6;
        selectedLevel = 0;
        selectedRow = 0;

        notStarted = true;
        instance = this;
        recordName = "meltarex.score";
        soundOn = true;
        musicOn = true;

        display = Display.getDisplay(this);
        canvas = new TrackCanvas(this);
    }

    //This is called by the application manager to start this MIDlet.
    public void startApp() {
        // startApp also runs on every resume from pause, so the flag limits the splash screen and
        // its thread to the first start.
        if (notStarted) {
            notStarted = false;
            SplashScreen splashscreen = new SplashScreen();
            display.setCurrent(splashscreen);
            Thread thread = new Thread(splashscreen);
            thread.start();
        }
    }

    //This is called by the application manager to pause this MIDlet.
    public void pauseApp() {
        if (canvas.state == 3) {//during a race the canvas shows the pause list
            // Only a race in canvas state 3 is switched, to state 15 with the menu active;
            // keyPressed(0) then runs the canvas's key handling once in that state.
            canvas.menuActive = true;
            canvas.state = 15;
            canvas.keyPressed(0);
        }
    }

    public void exit() {

        // destroyApp only stops the canvas thread, and exit calls it so the thread is stopped
        // before notifyDestroyed.
        destroyApp(false);
        this.notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }

    public void loadScores() throws RecordStoreException, IOException {
        RecordStore rs = null;
        //on load set default values
        byte[] data;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        int i;
        int score;
        Vector obj = null;

        // Every level gets a fresh empty Vector before reading, so levels with no stored record
        // stay empty, which checkScore treats as any score being a new best.
        scores = new Vector[levelCount];
        for (i = 0; i < levelCount; i++) {
            scores[i] = new Vector(maxRecords);
        }
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs == null) {//record store not found                
                return;
            }
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // i starts at the record count and falls by one per record; it serves as the level for
            // records that carry no level field.
            i = re.numRecords();
            while (re.numRecords() != 0 && re.hasNextElement()) {
                //record id
                int id = re.nextRecordId();
                data = rs.getRecord(id);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                obj = new Vector(maxRecords);
                score = dis.readInt();
                obj.addElement(new Integer(score));//score
                obj.addElement(dis.readUTF());//name
                obj.addElement(new Integer(id));//id
                //add to set, under the level written after the name (none in older records)
                scores[(dis.available() > 0 ? dis.readInt() : i) - 1] = obj;
                i--;
            }
        } finally {
            //close all stores
            try {
                data = null;
                if (rs != null) {
                    rs.closeRecordStore();
                }
                if (dis != null) {
                    dis.close();
                }
                if (bais != null) {
                    bais.close();
                }
                rs = null;
                bais = null;
                dis = null;
            } catch (IOException ex) {
            }
            System.gc();
        }//ends finally

    }

    /**
     * Saves the score for the level if it beats the stored one.
     * @param level 1-based level
     * @param name player name
     * @param score new score
     * @return result of checkScore
     * @throws javax.microedition.rms.RecordStoreException
     * @throws java.io.IOException
     */
    public int saveScore(int level, String name, int score) throws RecordStoreException, IOException {
        // A negative result means the new score does not beat the stored one, and the store is
        // left untouched.
        int retVal = checkScore(level, score);
        if (retVal < 0) {
            return retVal;
        }

        int recordId;
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {

            //check current
            if (scores[level - 1].isEmpty()) {
                // Id 0 marks that no record exists yet for this level, which selects addRecord
                // below instead of setRecord.
                recordId = 0;
            } else {
                //reuse the existing record id
                recordId = ((Integer) scores[level - 1].elementAt(2)).intValue();
            }
            //create new score               
            Vector v = new Vector();
            v.addElement(new Integer(score));
            v.addElement(name);
            scores[level - 1] = v;
            //write to rs
            rs = RecordStore.openRecordStore(recordName, true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // The layout is int score, UTF name, int level, in the order loadScores reads it back;
            // the trailing level lets loadScores place the record under the right level.
            dos.writeInt(((Integer) v.elementAt(0)).intValue());
            dos.writeUTF(((String) v.elementAt(1)));
            dos.writeInt(level);
            byte[] data = baos.toByteArray();
            if (recordId == 0) {
                recordId = rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(recordId, data, 0, data.length);
            }
            // The id is appended last so the vector matches the score, name, id layout that
            // loadScores builds; for a new record it is the id returned by addRecord.
            v.addElement(new Integer(recordId));
        } finally {
            try {
                dos.close();
                baos.close();
                rs.closeRecordStore();
                dos = null;
                baos = null;
                rs = null;
            } catch (IOException ex) {
            }
            System.gc();
        }//ends finally

        return retVal;
    }

    public int checkScore(int level, int score) {


        Vector v = scores[level - 1];
        // Example: with 500 stored for the level, a new 500 or 480 returns -1, while 520 returns
        // 1. An empty slot always returns 1.
        if (!v.isEmpty() && score <= ((Integer) v.elementAt(0)).intValue()) {
            return -1;
        }
        //storing is 1-based, indexing 0-based
        return 1;
    }

    //************************************************************
    //Public methods
    public void resume() {
        // The canvas is unpaused before it becomes current and its thread is restarted.
        canvas.setPaused(false);
        display.setCurrent(canvas);
        canvas.startThread();
    }
}
