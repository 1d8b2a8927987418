/*
 * Checks that choosing a vehicle from Home's picker stores it locally and that Home shows it on
 * return. Typing "strada" narrows the two listed vehicles to one, RVD5C44. Clicking it finishes
 * the picker and stores vehicle 302. Resuming Home then shows its model, plate and fleet label.
 */
package br.com.solrivex.appfrota.ui.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class VehiclePickerActivityTest extends FleetTest {
    @Test
    public void choosingAVehicleStoresItAndHomeShowsIt() {
        loginDriver();
        ActivityController<HomeActivity> home = open(HomeActivity.class, new Intent(app, HomeActivity.class));
        home.get().findViewById(R.id.chooseVehicle).performClick();
        // Pausing Home makes the resume below run as it would when the picker closes.
        home.pause();
        VehiclePickerActivity picker = follow(VehiclePickerActivity.class);
        RecyclerView list = picker.findViewById(R.id.vehicleSearchResults);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        ((EditText) picker.findViewById(R.id.vehicleSearchQuery)).setText("strada");
        waitUntil(() -> list.getChildCount() == 1 && "RVD5C44".equals(text(list.getChildAt(0).findViewById(R.id.vehiclePlate))));
        list.getChildAt(0).performClick();
        // The picker finishes as soon as a row is clicked.
        assertTrue(picker.isFinishing());
        assertEquals(302, AppDatabase.get(app).dao().getVehicle().idVeiculo);
        home.resume();
        assertEquals("Fiat Strada Freedom • RVD5C44 • Frota UT-07",
                text(home.get().findViewById(R.id.vehicle)));
    }
}
