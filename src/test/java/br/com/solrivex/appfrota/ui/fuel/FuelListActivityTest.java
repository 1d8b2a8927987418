/*
 * Robolectric test in which a logged-in driver opens the fuel list from the home screen and first
 * sees the empty state. The driver then sets the start date twelve days back through the date
 * picker and searches. The list must show the fake server's two entries, newest first, and the
 * first row's texts are checked field by field. Loading is asynchronous, so each step waits on
 * `waitUntil` before asserting.
 */
package br.com.solrivex.appfrota.ui.fuel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.ui.home.HomeActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FuelListActivityTest extends FleetTest {
    @Test
    public void homeOpensTheListAndSearchShowsThePeriodNewestFirst() {
        loginDriver();
        open(HomeActivity.class, new Intent(app, HomeActivity.class)).get().findViewById(R.id.fuel).performClick();
        FuelListActivity list = follow(FuelListActivity.class);
        View empty = list.findViewById(R.id.emptyState);
        // Before any search the list is empty, so the empty-state view must become visible.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);

        LocalDate from = LocalDate.now().minusDays(12);
        list.findViewById(R.id.startDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // `DatePicker` months are zero-based, while `getMonthValue` runs from 1 to 12, hence the
        // minus one.
        picker.updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date-set callback before the field text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(from.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(list.findViewById(R.id.startDate)));
        list.findViewById(R.id.search).performClick();
        RecyclerView rows = list.findViewById(R.id.fuelEntries);
        // Both conditions are needed: the adapter count proves the data arrived, and the child
        // count proves rows are laid out for `getChildAt(0)`.
        waitUntil(() -> rows.getAdapter().getItemCount() == 2 && rows.getChildCount() > 0);
        assertEquals(View.GONE, empty.getVisibility());
        View first = rows.getChildAt(0);
        // Entry 000002 comes first, which shows that the newest entry leads the list.
        assertEquals("Abastecimento 000002", text(first.findViewById(R.id.fuelNumber)));
        assertEquals("Diesel S10  •  170.000 L  •  Km 49080", text(first.findViewById(R.id.fuelDescription)));
        assertEquals("Fornecedor: Centro Automotivo Goiás Ltda  •  Recibo: 10477", text(first.findViewById(R.id.fuelSupplier)));
        assertEquals("Unitário R$ 5.92  •  Total R$ 1,006.40", text(first.findViewById(R.id.fuelValues)));
    }
}
