/*
 * Settings screen for the printer bridge. It shows the device IP and ID and stores the server
 * port, license key, "copy last" choice and chosen Bluetooth printer in AppSettings as soon as
 * they change. Start and stop buttons launch or stop WebService and record the choice, so later
 * launches and the boot receiver know whether to restart it. The test print and both Z report
 * buttons each open a fresh FiscalPrinter connection on a background thread, while a shared
 * progress dialog blocks the screen. onResume reloads the list of Bluetooth devices and selects
 * the one whose MAC was saved earlier.
 */
package com.melmeno.fiscalprinter.http;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melmeno.fiscalprinter.http.entity.PrinterConfig;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared by the three print buttons: it is shown on the UI thread and hidden from the worker
     * threads through runOnUiThread.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        Helper.setLocale(getBaseContext());
        Helper.checkPermissions(this);
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.tvIP)).setText(Helper.getIPAddress(true));

        ((EditText) findViewById(R.id.etPort)).setText(String.valueOf(AppSettings.getServerPort(this)));
        ((EditText) findViewById(R.id.etPort)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Clamps and saves the port on every edit. An empty field saves 8080 but leaves the
            // field empty. Typing 70000 sets the field to "65535", which runs this watcher again
            // with an in-range value that is then saved, and 0 likewise becomes 1. Text that is
            // not a number or does not fit in an int throws NumberFormatException, which is shown
            // as a toast, and the saved port stays unchanged. WebService reads the port only in
            // onStartCommand, so the server has to be started again before the new port is used.
            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    String sPort = ((EditText) findViewById(R.id.etPort)).getText().toString();
                    sPort = sPort.isEmpty() ? "8080" : sPort;
                    int port = Integer.valueOf(sPort);
                    if (port < 1) {
                        port = 1;
                        ((EditText) findViewById(R.id.etPort)).setText("1");
                    }
                    if (port > 65535) {
                        port = 65535;
                        ((EditText) findViewById(R.id.etPort)).setText("65535");
                    }
                    AppSettings.setServerPort(MainActivity.this, port);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.btnServiceStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persisting the flag lets onCreate and OnPowerOnBroadcastReceiver start the
                // service again later.
                AppSettings.setShouldStartService(getApplicationContext(), true);
                Helper.startAppService(MainActivity.this,
                        new Intent(getApplicationContext(), WebService.class));
            }
        });

        findViewById(R.id.btnServiceStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag keeps the next onCreate and the boot receiver from starting
                // the service again.
                AppSettings.setShouldStartService(getApplicationContext(), false);
                Helper.stopAppService(MainActivity.this,
                        new Intent(getApplicationContext(), WebService.class));
            }
        });

        ((TextView) findViewById(R.id.tvDevId)).setText(Helper.getDeviceId(MainActivity.this));
        ((EditText) findViewById(R.id.etKey))
                .setText(AppSettings.getAppLicense(MainActivity.this));

        ((Button) findViewById(R.id.btnKeyApply)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is saved before it is checked, so a key reported as wrong is still kept.
                AppSettings.setAppLicense(getApplicationContext(),
                        ((EditText) findViewById(R.id.etKey)).getText().toString());
                if (Helper.isLicensed(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "Приложението е лицензирано."
                            , Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Грешен ключ!."
                            , Toast.LENGTH_LONG).show();
                }
            }
        });
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        // A non-cancelable dialog stops the user from leaving it or pressing another print button
        // while the printer is busy.
        progressDialog.setCancelable(false);
        findViewById(R.id.btnTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.setMessage("Печатане на тестова бележка...");
                progressDialog.show();
                // Printer work runs off the UI thread. The finally block closes the printer and
                // hides the dialog whether printing worked or failed, and any error is shown as a
                // toast on the UI thread.
                new Thread(() -> {
                            FiscalPrinter fp = FiscalPrinter.getInstance(PrinterConfig.getPrinterConfigFromSettings(MainActivity.this));
                            try {
                                fp.connect();
                                fp.printTest(10);
                            } catch (Exception e) {
                                runOnUiThread(() -> {
                                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                });
                            } finally {
                                if (fp != null) FiscalPrinter.close();
                                MainActivity.this.runOnUiThread(() -> progressDialog.hide());
                            }
                        }
                ).start();
            }
        });

        findViewById(R.id.btnZnoReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.setMessage("Печатане на Z отчет без нулиране...");
                progressDialog.show();
                new Thread(() -> {
                            FiscalPrinter fp = FiscalPrinter.getInstance(PrinterConfig.getPrinterConfigFromSettings(MainActivity.this));
                            try {
                                fp.connect();
                                // The second argument is false here and true in the btnZReset
                                // handler, matching their dialog texts for a Z report without and
                                // with zeroing.
                                fp.printZreport(30, false);
                            } catch (Exception e) {
                                runOnUiThread(() -> {
                                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                });
                            } finally {
                                if (fp != null) FiscalPrinter.close();
                                MainActivity.this.runOnUiThread(() -> progressDialog.hide());
                            }
                        }
                ).start();
            }
        });

        findViewById(R.id.btnZReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                progressDialog.setMessage("Печатане на Z отчет с нулиране...");
                progressDialog.show();
                new Thread(() -> {
                            FiscalPrinter fp = FiscalPrinter.getInstance(PrinterConfig.getPrinterConfigFromSettings(MainActivity.this));
                            try {
                                fp.connect();
                                fp.printZreport(30, true);
                            } catch (Exception e) {
                                runOnUiThread(() -> {
                                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                });
                            } finally {
                                if (fp != null) FiscalPrinter.close();
                                MainActivity.this.runOnUiThread(() -> progressDialog.hide());
                            }
                        }
                ).start();
            }
        });

        ((CheckBox) findViewById(R.id.cbCopyLast)).setChecked(AppSettings.getPrintCopy(MainActivity.this));
        ((CheckBox) findViewById(R.id.cbCopyLast)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The choice is saved right away, with no separate apply step.
                AppSettings.setPrintCopy(MainActivity.this, b);
            }
        });

        // Restarts the service when the last button pressed was start.
        if (AppSettings.shouldStartService(this)) {
            Helper.startAppService(this, new Intent(getApplicationContext(), WebService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final List<BluetoothDevice> devices;

        // The saved MAC is read before the listener is attached, and the loop below compares
        // against this value.
        String mac = AppSettings.getPrinterMac(MainActivity.this);

        Spinner spinner = findViewById(R.id.spBtDevices);
        // The list is rebuilt on every resume, so devices paired while the screen was hidden
        // appear.
        devices = FiscalPrinter.getBluetoothDeviceList();
        spinner.setAdapter(new BtDeviceListAdapter(this,
                R.layout.bluetooth_device_item,
                R.id.tvDeviceName,
                devices));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The same list backs the adapter, so the spinner position indexes it directly.
                final BluetoothDevice selectedItem = devices.get(i);
                AppSettings.setPrinterMac(getApplicationContext(), selectedItem.getAddress());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Selects the saved printer's position; if no device matches, the spinner keeps its
        // default selection.
        int i = 0;
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equals(mac)) {
                spinner.setSelection(i);
                break;
            }
            i++;
        }
    }
}
