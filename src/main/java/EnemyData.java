/*
 * Builds an enemy's combat stats for a given strength level from a binary resource table. The
 * constructor zeroes every field, reads the enemy's row from /enemy_data into 28 decoded integers,
 * then scaleToLevel splits them into base values, skill slots, resistances and per-level growth.
 * Each current stat is computed as base plus level times growth. The name is fetched from
 * GameStrings by enemy index. A negative index skips loading, so every stat comes out zero and the
 * name stays null.
 */
import java.io.InputStream;

/**
 * 敌人数据装载类
 */
public final class EnemyData {

    public String name = null;// 敌人名称
    public String displayName = null;
    /**
     * Entry 0 is never read; entries 1 to 8 are base stats, 9 to 11 skill slots, 12 to 15 base
     * resistances, 16 to 23 growth rates and 24 to 27 resistance growth.
     */
    public int[] rawStats = null;
    public int index;// 敌人列表中的标号
    public int level;// 强度(等级)
    public int hp;
    /**
     * Receives the same scaled value as hp.
     */
    public int maxHp;
    public int mp;
    public int attack;
    public int defense;
    public int magic;
    public int speed;
    public int evasion;
    /**
     * Each entry is its base resistance plus level times its growth.
     */
    public int[] resistances = { 0, 0, 0, 0 };

    public int baseHp;
    public int baseMp;
    public int baseAttack;
    public int baseDefense;
    public int baseMagic;
    public int baseSpeed;
    public int baseEvasion;
    public int baseLuck;
    public int[] skillSlots = { 0, 0, 0 };
    public int[] baseResistances = { 0, 0, 0, 0 };
    public int hpGrowth;
    public int mpGrowth;
    public int attackGrowth;
    public int defenseGrowth;
    public int magicGrowth;
    public int speedGrowth;
    public int evasionGrowth;
    public int luckGrowth;
    public int[] resistanceGrowth = { 0, 0, 0, 0 };

    /**
     *
     * @param no 敌人标号
     * @param level 敌人强度
     */
    public EnemyData(int no, int level) {
        // reset allocates rawStats, which scaleToLevel reads unconditionally, so it must precede
        // both loading and scaling.
        reset();
        // These overwrite the zeros reset just wrote to index and level.
        index = no;
        this.level = level;
        if(no >= 0) {
            loadData("/enemy_data", no);
        }
        scaleToLevel(level);
    }

    private void reset() {
        rawStats = new int[28];
        name = null;
        displayName = null;
        index = 0;
        level = 0;
        hp = 0;
        maxHp = 0;
        mp = 0;
        attack = 0;
        defense = 0;
        magic = 0;
        speed = 0;
        evasion = 0;
        // The arrays are cleared in place rather than reallocated, so their lengths of 4, 3 and 4
        // still drive the index walk in scaleToLevel.
        for(int i = 0; i < resistances.length; i++) {
            resistances[i] = 0;
        }

        baseHp = 0;
        baseMp = 0;
        baseAttack = 0;
        baseDefense = 0;
        baseMagic = 0;
        baseSpeed = 0;
        baseEvasion = 0;
        baseLuck = 0;
        for(int i = 0; i < skillSlots.length; i++) {
            skillSlots[i] = 0;
        }
        for(int i = 0; i < baseResistances.length; i++) {
            baseResistances[i] = 0;
        }
        hpGrowth = 0;
        mpGrowth = 0;
        attackGrowth = 0;
        defenseGrowth = 0;
        magicGrowth = 0;
        speedGrowth = 0;
        evasionGrowth = 0;
        luckGrowth = 0;
        for(int i = 0; i < resistanceGrowth.length; i++) {
            resistanceGrowth[i] = 0;
        }
    }

    private void scaleToLevel(int scale) {
        int fieldIndex = 0;
        displayName = name;
        // Entry 0 is skipped, so the walk starts at index 1.
        fieldIndex++;
        baseHp = rawStats[fieldIndex++];
        baseMp = rawStats[fieldIndex++];
        baseAttack = rawStats[fieldIndex++];
        baseDefense = rawStats[fieldIndex++];
        baseMagic = rawStats[fieldIndex++];
        baseSpeed = rawStats[fieldIndex++];
        baseEvasion = rawStats[fieldIndex++];
        baseLuck = rawStats[fieldIndex++];
        // Skill slots are copied as stored and are not scaled by level.
        for(int i = 0; i < skillSlots.length; i++) {
            skillSlots[i] = rawStats[fieldIndex++];
        }
        for(int i = 0; i < baseResistances.length; i++) {
            baseResistances[i] = rawStats[fieldIndex++];
        }
        hpGrowth = rawStats[fieldIndex++];
        mpGrowth = rawStats[fieldIndex++];
        attackGrowth = rawStats[fieldIndex++];
        defenseGrowth = rawStats[fieldIndex++];
        magicGrowth = rawStats[fieldIndex++];
        speedGrowth = rawStats[fieldIndex++];
        evasionGrowth = rawStats[fieldIndex++];
        luckGrowth = rawStats[fieldIndex++];
        for(int i = 0; i < resistanceGrowth.length; i++) {
            resistanceGrowth[i] = rawStats[fieldIndex++];
        }
        // For example, baseHp 200, hpGrowth 15 and scale 3 give hp and maxHp of 245; scale 0
        // leaves every stat at its base.
        hp = maxHp = baseHp + scale * hpGrowth;
        mp = baseMp + scale * mpGrowth;
        attack = baseAttack + scale * attackGrowth;
        defense = baseDefense + scale * defenseGrowth;
        magic = baseMagic + scale * magicGrowth;
        speed = baseSpeed + scale * speedGrowth;
        evasion = baseEvasion + scale * evasionGrowth;
        for(int i = 0; i < resistances.length; i++) {
            resistances[i] = baseResistances[i] + scale * resistanceGrowth[i];
        }
    }

    /**
     * 从资源文件中以敌人列表标号作为标识符提取敌人数据。
     * 
     * @param file 资源文件的路径
     * @param no 敌人相对应的列表标号
     */
    private void loadData(String file, int no) {
        try {
            byte[] tmpData = new byte[2];
            // A missing resource yields null, so the read below throws and the catch reports it.
            InputStream is = this.getClass().getResourceAsStream(file);
            int tmpNo = 0;
            // The name is set before any table read, so it survives a later decoding failure.
            name = GameStrings.getText("enemy_name", no);
            is.read(tmpData);
            // Header bytes give the row count and values per row; each row then holds two bytes
            // per value.
            int R = tmpData[0];
            int Col = tmpData[1];
            byte[][] data = new byte[R][Col * 2];
            for(int i = 0; i < R; i++) {
                // Every row is read in order to advance the stream; only row no is used.
                is.read(data[i]);
            }

            // An enemy index at or past the row count throws here and is caught below.
            int[] tmpNum = new int[data[no].length];
            for(int i = 0; i < tmpNum.length; i++) {
                tmpNum[i] = data[no][i];
            }

            // 每个数值占两个字节：高位 * 128 + 低位
            for(int i = 0; i < tmpNum.length; i++) {
                // For example, bytes 2 and 5 give 2 * 128 + 5 = 261. A row may hold at most 28
                // pairs, the length of rawStats.
                if(i % 2 == 0)
                    rawStats[tmpNo] = tmpNum[i] * 128;
                if(i % 2 == 1) {
                    rawStats[tmpNo] += tmpNum[i];
                    tmpNo++;
                }
            }

            is.close();

        }
        catch(Exception e) {
            // The constructor still scales whatever rawStats holds, with zeros where nothing was
            // read.
            e.printStackTrace();
        }

    }
}
