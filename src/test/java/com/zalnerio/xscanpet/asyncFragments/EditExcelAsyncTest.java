package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;

import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertEquals;

/** The row filter of the row editor: each column compared by its type, all conditions at once. */
@RunWith(RobolectricTestRunner.class)
public class EditExcelAsyncTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private boolean keeps(String op, String value, String... row) {
        AppConfig.excelCols = new ArrayList<>();
        for (int type : new int[]{R.string.db_type_number, R.string.db_type_date, R.string.db_type_string}) {
            ColumnVO c = new ColumnVO();
            c.data_type = ctx.getString(type);
            AppConfig.excelCols.add(c);
        }
        int col = op.indexOf(':');
        AppConfig.rowCond = new ArrayList<>(Arrays.asList("", "", ""));
        AppConfig.colCond = new ArrayList<>(Arrays.asList("=", "=", "="));
        AppConfig.rowCond.set(Integer.parseInt(op.substring(0, col)), value);
        AppConfig.colCond.set(Integer.parseInt(op.substring(0, col)), op.substring(col + 1));
        return new EditExcelAsync.ExcelCondFuncClass(ctx).cond(new Vector<>(Arrays.asList(row)));
    }

    @Test
    public void conditionsFollowTheColumnType() {
        String[] row = {"12", "01/02/2025", "Bolt M8"};
        // numbers as numbers, with a decimal comma
        assertEquals(true, keeps("0:>", "9", row));
        assertEquals(false, keeps("0:<", "9,5", row));
        assertEquals(true, keeps("0:=", "12,0", row));
        // dates as dates, not as text
        assertEquals(true, keeps("1:>", "31/12/2024", row));
        assertEquals(false, keeps("1:<=", "31/01/2025", row));
        // text without case; contains
        assertEquals(true, keeps("2:=", "bolt m8", row));
        assertEquals(true, keeps("2:contains", "M8", row));
        assertEquals(false, keeps("2:<>", "BOLT M8", row));
        // a blank value is no filter; a blank cell never matches a condition
        assertEquals(true, keeps("2:=", " ", row));
        assertEquals(false, keeps("0:>", "1", "", "01/02/2025", "Bolt M8"));
    }
}
