/*
 * Lists the selected vehicle's fuel entries between two dates. onCreate requires a session and a
 * vehicle, defaults both dates to today and makes each date field open a picker. load() validates
 * the range, converts it to yyyy-MM-dd for the API, and toggles the loading and empty views around
 * the call. onResume reloads each time, so the list refreshes after returning from the add screen.
 */
package br.com.solrivex.appfrota.ui.fuel;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.ui.common.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FuelListActivity extends BaseActivity {
    private FuelListAdapter adapter;
    private EditText startDate;
    private EditText endDate;
    private View loading;
    private View emptyState;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!requireSession()) return;
        // With no vehicle the screen closes at once, before any layout is set.
        if (!requireVehicle()) { finish(); return; }
        setContentView(R.layout.activity_fuel_list);
        ((TextView) findViewById(R.id.vehicle)).setText(vehicleText());

        startDate = findViewById(R.id.startDate);
        endDate = findViewById(R.id.endDate);
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        startDate.setText(today);
        endDate.setText(today);
        startDate.setOnClickListener(v -> openDatePicker(startDate));
        endDate.setOnClickListener(v -> openDatePicker(endDate));

        loading = findViewById(R.id.loading);
        emptyState = findViewById(R.id.emptyState);
        RecyclerView list = findViewById(R.id.fuelEntries);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter = new FuelListAdapter());

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.refresh).setOnClickListener(v -> load());
        findViewById(R.id.search).setOnClickListener(v -> load());
        findViewById(R.id.add).setOnClickListener(v -> startActivity(new Intent(this, FuelActivity.class)));
    }

    @Override protected void onResume() {
        super.onResume();
        // adapter is null when onCreate returned early, which keeps load() from touching views
        // that were never bound.
        if (adapter != null) load();
    }

    /**
     * Invalid or reversed dates alert and send no request; equal dates pass, because after() is
     * strict.
     */
    private void load() {
        String startDisplay = value(startDate);
        String endDisplay = value(endDate);
        Date start = parseDisplayDate(startDisplay);
        Date end = parseDisplayDate(endDisplay);
        if (start == null || end == null) {
            alert("Abastecimentos", "Informe o período no formato DD/MM/AAAA.");
            return;
        }
        if (start.after(end)) {
            alert("Abastecimentos", "A data final não pode ser menor que a data inicial.");
            return;
        }

        // The API gets ISO-style dates, while the fields show dd/MM/yyyy.
        String startPost = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(start);
        String endPost = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end);
        loading.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        api.abastecimentos(session.idEmpresa, selectedVehicle.idVeiculo, startPost, endPost).enqueue(callback(items -> {
            loading.setVisibility(View.GONE);
            adapter.submit(items);
            emptyState.setVisibility(items == null || items.isEmpty() ? View.VISIBLE : View.GONE);
        }, message -> {
            loading.setVisibility(View.GONE);
            adapter.submit(null);
            emptyState.setVisibility(View.VISIBLE);
            alert("Abastecimentos", message);
        }));
    }

    /**
     * The picker opens on the field's date when it parses and on today otherwise. The month it
     * returns is zero-based, hence month + 1, so index 2 is written as "03".
     */
    private void openDatePicker(EditText target) {
        Calendar calendar = Calendar.getInstance();
        try {
            Date parsed = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(value(target));
            if (parsed != null) calendar.setTime(parsed);
        } catch (Exception ignored) {}
        new DatePickerDialog(this, (datePicker, year, month, day) ->
                target.setText(String.format(Locale.getDefault(), "%02d/%02d/%04d", day, month + 1, year)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The regex requires exactly two, two and four digits; non-lenient parsing then rejects values
     * such as day 32 or month 13 instead of rolling them over.
     */
    private Date parseDisplayDate(String value) {
        if (value == null || !value.matches("\\d{2}/\\d{2}/\\d{4}")) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            format.setLenient(false);
            return format.parse(value);
        } catch (Exception e) {
            return null;
        }
    }
}
