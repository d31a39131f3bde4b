package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import game.MainGameCanvas;

/**
 * Ban luu game trong RMS (store "CS_GAME", ban ghi 1). Noi dung ban ghi, theo thu tu:
 * int mapId, int diem (PlayerHero.score), short so chi so cua nguoi choi + moi chi so (short),
 * int so co (Battle.flags) + moi co (int), int so bo dem (Battle.counters) + moi bo dem (int),
 * int so diem cao + moi muc (int diem, UTF ten).
 */
public final class SaveStore {
    /** Chi so cua nguoi choi trong lan luu/doc gan nhat, dung khi chua co nguoi choi. */
    private static short[] playerStats = new short[0];

    /**
     * Reads the save into the game (map, score, player stats, flags, high scores); false when the
     * store holds no save.
     */
    public static boolean loadRecord(String name, int recordId) {
        RecordStore rs = null;
        try {
            // Opens without creating, so a missing store throws and the load returns false.
            rs = RecordStore.openRecordStore(name, false);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordId)));
            MainGameCanvas.mapId = dis.readInt();
            PlayerHero.score = dis.readInt();
            // The saved stat count may differ from the player's; only the shared prefix is copied,
            // and the other stats keep their values.
            playerStats = new short[dis.readShort()];
            for (int i = 0; i < playerStats.length; i++) {
                playerStats[i] = dis.readShort();
            }
            if (MainGameCanvas.player == null) {
                MainGameCanvas.player = new PlayerHero();
            }
            short[] stats = MainGameCanvas.player.stats;
            System.arraycopy(playerStats, 0, stats, 0, Math.min(stats.length, playerStats.length));
            int count = dis.readInt();
            // Every saved value is read even past the array's length, so the stream stays aligned
            // for the next section; extra values are dropped.
            for (int i = 0; i < count; i++) {
                int value = dis.readInt();
                if (i < Battle.flags.length) {
                    Battle.flags[i] = value;
                }
            }
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                int value = dis.readInt();
                if (i < Battle.counters.length) {
                    Battle.counters[i] = value;
                }
            }
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                int score = dis.readInt();
                String nick = dis.readUTF();
                if (i < MainGameCanvas.highScores.length) {
                    MainGameCanvas.highScores[i] = score;
                    MainGameCanvas.highScoreNames[i] = nick;
                }
            }
            dis.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
    }

    /**
     * Writes the game (map, score, player stats, flags, high scores) as the save, replacing the
     * previous one.
     */
    public static void saveRecord(String name, int recordId) {
        RecordStore rs = null;
        try {
            // Without a player, the stats from the last load or save are written again.
            if (MainGameCanvas.player != null) {
                short[] stats = MainGameCanvas.player.stats;
                playerStats = new short[stats.length];
                System.arraycopy(stats, 0, playerStats, 0, stats.length);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(MainGameCanvas.mapId);
            dos.writeInt(PlayerHero.score);
            dos.writeShort(playerStats.length);
            for (int i = 0; i < playerStats.length; i++) {
                dos.writeShort(playerStats[i]);
            }
            dos.writeInt(Battle.flags.length);
            for (int i = 0; i < Battle.flags.length; i++) {
                dos.writeInt(Battle.flags[i]);
            }
            dos.writeInt(Battle.counters.length);
            for (int i = 0; i < Battle.counters.length; i++) {
                dos.writeInt(Battle.counters[i]);
            }
            dos.writeInt(MainGameCanvas.highScores.length);
            for (int i = 0; i < MainGameCanvas.highScores.length; i++) {
                dos.writeInt(MainGameCanvas.highScores[i]);
                // A null name makes writeUTF throw, and the catch then skips the whole save.
                dos.writeUTF(MainGameCanvas.highScoreNames[i]);
            }
            dos.close();
            byte[] data = bos.toByteArray();
            rs = RecordStore.openRecordStore(name, true);
            // Ban ghi chua co thi them moi cho toi so ban ghi can ghi
            while (rs.getNextRecordID() <= recordId) {
                // A new store's first record id is 1, so saving to id 2 first adds empty records 1
                // and 2.
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(recordId, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    /**
     * True when no game has been saved yet ("CS_GAME" is missing or empty).
     */
    public static boolean isFirstRun() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("CS_GAME", false);
            // An existing store with no records also counts as a first run. Only "CS_GAME" is
            // checked, not the name the other methods take.
            return rs.getNumRecords() == 0;
        } catch (Exception e) {
            return true;
        } finally {
            close(rs);
        }
    }

    /**
     * Close failures are ignored and do not change the result of a load or save.
     */
    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
