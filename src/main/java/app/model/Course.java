/*
 * Course entry read from a tab-separated line that keeps a list of recorded scores. Each result is
 * an int[3] holding a trainee row's columns 1 and 3 as a key, plus a score. findResult looks a key
 * up, scoreAt and setScore read and write through it, and readState and writeState persist the
 * list. results is only created in readState here, so readState must have run before any score
 * lookup.
 */
package app.model;

import app.core.GameState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.PacketIO;
import ralrarex.android.util.StringUtil;

public final class Course extends FlaggedEntry {
    private static GameState game;
    public boolean finished;
    public Vector results;
    private int status;
    public String name;
    private int order;
    public String code;
    public int id;
    public int level;

    public Course(String line) {
        if(game == null) {
            game = GameState.getInstance();
        }

        String[] fields = StringUtil.split(line, "\t", true);
        this.slot = Integer.parseInt(fields[0]);
        this.name = fields[1];
        this.order = Integer.parseInt(fields[2]);
        this.code = fields[3];
        this.id = Integer.parseInt(fields[4]);
        this.level = Integer.parseInt(fields[5]);
        this.flags = Integer.parseInt(fields[6]);
    }

    private int[] findResult(Trainee trainee, int row) {
        int first = trainee.rowData[row][1];
        int second = trainee.rowData[row][3];

        // Linear scan that returns the first match; setScore adds an entry only when none exists
        // for the key.
        for(int index = 0; index < this.results.size(); ++index) {
            int[] result = (int[])this.results.elementAt(index);
            if(result[0] == first && result[1] == second) {
                return result;
            }
        }

        return null;
    }

    public final int scoreOf(Trainee trainee) {
        return this.scoreAt(trainee, trainee.currentRow);
    }

    public final int scoreAt(Trainee trainee, int row) {
        int[] result = this.findResult(trainee, row);
        // -1 means no score has been recorded for that row's key.
        return result == null?-1:result[2];
    }

    public final String courseKey() {
        return "course" + StringUtil.pad(String.valueOf(this.id), '0');
    }

    public final void setStatus(int newStatus) {
        this.status = newStatus;
        // finished latches on status 1 and is not cleared by later statuses.
        if(newStatus == 1) {
            this.finished = true;
        }

    }

    public final void readState(InputStream stream) {
        this.status = PacketIO.readShort(stream);
        this.finished = PacketIO.readBoolean(stream);
        this.results = new Vector();
        // Same layout that writeState produces: a status short, the finished flag, a signed byte
        // count, then two shorts and an int per result. A count above 127 reads as negative and
        // the loop reads nothing.
        byte count = PacketIO.readByte(stream);

        for(int index = 0; index < count; ++index) {
            int[] result = new int[] { PacketIO.readShort(stream), PacketIO.readShort(stream), PacketIO.readInt(stream) };
            this.results.addElement(result);
        }

    }

    public final void writeState(OutputStream stream) throws IOException {
        PacketIO.writeShort(stream, (short)this.status);
        PacketIO.writeBoolean(stream, this.finished);
        // Keys go out as shorts and the count as one byte, so round trips hold only for keys in
        // short range and at most 127 results.
        PacketIO.writeByte(stream, (byte)this.results.size());

        for(int index = 0; index < this.results.size(); ++index) {
            int[] result = (int[])this.results.elementAt(index);
            PacketIO.writeShort(stream, (short)result[0]);
            PacketIO.writeShort(stream, (short)result[1]);
            PacketIO.writeInt(stream, result[2]);
        }

    }

    public final void setScore(Trainee trainee, int score) {
        int row = trainee.currentRow;
        int[] result = this.findResult(trainee, row);
        if(result == null) {
            result = new int[3];
            result[0] = trainee.rowData[row][1];
            result[1] = trainee.rowData[row][3];
            this.results.addElement(result);
        }

        result[2] = score;
    }

    public final int firstUnlocked() {
        GameState state = GameState.getInstance();
        // Example: id 7 with five images clamps to 4. If that slot is null, the first non-null
        // index is returned, or 0 when all are null.
        int index = GameState.clamp(this.id, 0, state.courseImages.length - 1);
        if(state.courseImages[index] == null) {
            for(index = 0; index < state.courseImages.length; ++index) {
                if(state.courseImages[index] != null) {
                    return index;
                }
            }

            index = 0;
        }

        return index;
    }
}
