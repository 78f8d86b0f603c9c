/*
 * Builds one drug item's record from a binary resource table. The constructor clears the fields,
 * reads the item's row from /drug_data into the eight-entry stats array, copies those entries into
 * named fields and composes a Chinese effect text. The name is fetched from GameStrings by item
 * index and becomes the title. A negative item id skips loading, so every stat stays zero and the
 * description stays empty. A load failure is only printed, and construction still finishes with
 * whatever was read.
 */
import java.io.InputStream;

public final class DrugData {

    public String name = "";
    /**
     * Eight decoded table values in the order mode, special, target, amount, extraHeal,
     * ragePercent, extraRage, wholeTeam.
     */
    public int[] stats = null;
    public String description = "";
    public String title = "";
    public int mode = 0;
    public int special = 0;
    /** Column 2 of the drug data: the price in gold. */
    public int target = 0;
    public int amount = 0;
    public int extraHeal = 0;
    public int ragePercent = 0;
    public int extraRage = 0;
    public int wholeTeam = 0;
    /** The constructor's second argument: how many of the drug a stack holds. */
    public int slot = 0;
    public int drugId = 0;

    public DrugData(int itemId, int slot) {
        // reset must run first because it allocates stats; describe reads all eight entries and
        // would fail on the initial null array.
        reset();
        this.drugId = itemId;
        this.slot = slot;
        if (itemId >= 0) {
            loadData("/drug_data", itemId);
        }
        describe();
    }

    private void reset() {
        stats = new int[8];
        description = "";
        title = "";
        mode = 0;
        special = 0;
        target = 0;
        amount = 0;
        extraHeal = 0;
        ragePercent = 0;
        extraRage = 0;
        wholeTeam = 0;
    }

    private void describe() {
        title = name;

        // Values are copied by position, so the table's column order fixes each field's meaning.
        mode = stats[0];
        special = stats[1];
        target = stats[2];
        amount = stats[3];
        extraHeal = stats[4];
        ragePercent = stats[5];
        extraRage = stats[6];
        wholeTeam = stats[7];

        description = "";
        // A value of 1 prefixes the text with a special marker; any other value adds nothing.
        if (special == 1) {
            description += "特:";
        }

        // wholeTeam 0 selects the single-target wording; any other value selects the whole-team
        // branch below, which mirrors these cases.
        if (wholeTeam == 0) {
            if (mode == 0) {
                // In mode 0 the pair amount and ragePercent picks the case: only amount gives a
                // life heal, only ragePercent a 霸气 heal, and both a revive. For amount 30,
                // extraHeal 50 and ragePercent 0 the text reads 单体回复生命30% 额外加50生命. Both zero adds
                // nothing.
                if (amount > 0 && ragePercent == 0) {
                    description += ("单体回复生命" + amount + "% " + "额外加" + extraHeal + "生命");
                } else if (amount == 0 && ragePercent > 0) {
                    description += ("单体回复霸气" + ragePercent + "% " + "额外加" + extraRage + "霸气");
                } else if (amount > 0 && ragePercent > 0) {
                    // Both at 100 collapse to the full-recovery revive text instead of listing
                    // percentages.
                    if (amount == 100 && ragePercent == 100) {
                        description += ("单体复活全恢复");
                    } else {
                        description += ("单体复活" + amount + "%气血" + " 加" + ragePercent + "%霸气");
                    }
                }

            } else if (mode == 1) {
                // Mode 1 uses amount as a flat 怒气 value, not a percentage; zero or less adds
                // nothing.
                if (amount > 0) {
                    description += ("单体恢复" + amount + "怒气");
                }
            } else if (mode == 2) {
                // Mode 2 treats amount as a status code from 1 to 4; any other code leaves only
                // the optional prefix.
                if (amount == 1) {
                    description += ("解除单体冰冻状态");
                } else if (amount == 2) {
                    description += ("解除单体中毒状态");
                } else if (amount == 3) {
                    description += ("解除单体混乱状态");
                } else if (amount == 4) {
                    description += ("解除单体所有不良状态");
                }
            } else if (mode == 3) {
                // Mode 3 ignores amount and gives the same escape text in both branches.
                description += ("全部逃跑");
            }

        } else {
            if (mode == 0) {
                if (amount > 0 && ragePercent == 0) {
                    description += ("全体回复生命" + amount + "% " + "额外加" + extraHeal + "生命");
                } else if (amount == 0 && ragePercent > 0) {
                    description += ("全体回复霸气" + ragePercent + "% " + "额外加" + extraRage + "霸气");
                } else if (amount > 0 && ragePercent > 0) {
                    if (amount == 100 && ragePercent == 100) {
                        description += ("全体复活全恢复");
                    } else {
                        description += ("全体复活" + amount + "%气血" + " 加" + ragePercent + "%霸气");
                    }
                }

            } else if (mode == 1) {
                if (amount > 0) {
                    description += ("全体恢复" + amount + "怒气");
                }
            } else if (mode == 2) {
                if (amount == 1) {
                    description += ("解除全体冰冻状态");
                } else if (amount == 2) {
                    description += ("解除全体中毒状态");
                } else if (amount == 3) {
                    description += ("解除全体混乱状态");
                } else if (amount == 4) {
                    description += ("解除全体所有不良状态");
                }
            } else if (mode == 3) {
                description += ("全部逃跑");
            }
        }

    }

    private void loadData(String file, int no) {
        try {
            // The stream opens with a two-byte header, row count then values per row; each row
            // then holds two bytes per value.
            byte[] tmpData = new byte[2];
            // A missing resource yields null, so the first read throws and the catch reports it,
            // leaving stats at zero.
            InputStream is = getClass().getResourceAsStream(file);
            int tmpNo = 0;
            // The name is set before any table read, so it survives a later decoding failure.
            name = GameStrings.getText("drug_name", no);
            is.read(tmpData);
            int R = tmpData[0];
            int Col = tmpData[1];
            // 每个数值占两个字节：高位 * 128 + 低位
            byte[][] data = new byte[R][Col * 2];
            for (int i = 0; i < R; i++) {
                // Every row is read in order to advance the stream; only row no is used.
                is.read(data[i]);
            }

            // An item index at or past the row count throws here and is caught below.
            int[] tmpNum = new int[data[no].length];
            for (int i = 0; i < tmpNum.length; i++) {
                tmpNum[i] = data[no][i];
            }

            // For example, bytes 1 and 44 give 1 * 128 + 44 = 172. A row may hold at most eight
            // pairs, the length of stats.
            for (int i = 0; i < tmpNum.length; i++) {
                if (i % 2 == 0) {
                    stats[tmpNo] = tmpNum[i] * 128;
                }
                if (i % 2 == 1) {
                    stats[tmpNo] += tmpNum[i];
                    tmpNo++;
                }
            }

            is.close();
        } catch (Exception e) {
            // The constructor still calls describe on the partly filled stats after this.
            e.printStackTrace();
        }
    }
}
