/*
 * Robolectric tests of editing a car from the car list: which fields the edit request carries, how
 * bad input is refused, and the brand, series and model pickers passing their choice back. Each
 * test gets a fresh Cloud and Garage. openEdit goes from home through the title bar's right button
 * to the car list, selects the first car and opens its edit page. It keeps the list and the edit
 * intent in fields so a test can hand the edit result back to the list. The pickers are started
 * for result; next opens each started page by hand, and back delivers each finished page's result
 * to its starter, innermost page first.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.anbeisi.R;
import com.talrator.tujun2.activity.AddOrEditCarActivity;
import com.talrator.tujun2.activity.BrandActivity;
import com.talrator.tujun2.activity.BrandVerifyActivity;
import com.talrator.tujun2.activity.CarListActivity;
import com.talrator.tujun2.activity.CarSeriesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class EditCarTest {

    private Cloud cloud;
    /**
     * garage.online is the server-side record of the car, which the model-picker test reads back.
     */
    private Garage garage;
    /**
     * list and editIntent are set by openEdit and let a test return the edit page's result to the
     * car list.
     */
    private CarListActivity list;
    private Intent editIntent;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
        garage = new Garage(cloud);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The edit page of the first car, opened from its car-list panel. */
    private AddOrEditCarActivity openEdit() throws Exception {
        MainActivity main = garage.openHome();
        main.mTitleBar.findViewById(R.id.tv_right).performClick();
        list = Cloud.open(CarListActivity.class, shadowOf(main).getNextStartedActivity());
        // Waits for the car rows to load before tapping, because the list fills after a server
        // reply.
        Cloud.waitFor(() -> CarListTest.rows(list).size() > 0);
        ListView lv = CarListTest.listView(list);
        // Header views come before data rows, so the first car sits at position
        // getHeaderViewsCount.
        Garage.tap(lv, lv.getHeaderViewsCount());
        list.findViewById(R.id.edit).performClick();
        // The intent is kept so editSendsTheChangedFieldsAndTheListShowsThem can later pass it to
        // receiveResult as the request that produced the result.
        editIntent = shadowOf(list).getNextStartedActivity();
        return Cloud.open(AddOrEditCarActivity.class, editIntent);
    }

    private static TextView field(Activity page, int id) {
        return (TextView) page.findViewById(id);
    }

    /** Opens the page the activity started last, for result, and returns it. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // peek leaves the intent queued, because back later takes it with getNextStartedActivity
        // as the request that the result answers.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Cloud.open(cls, intent);
    }

    /** Taps the row with the name once the page's list has loaded it. */
    private static void pick(Activity page, String name) throws Exception {
        ListView lv = (ListView) page.findViewById(R.id.list);
        // More adapter items than headers means at least one data row has arrived; the short
        // settle then lets those rows be laid out as children.
        Cloud.waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount());
        Garage.settle(100);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView row = (TextView) lv.getChildAt(i).findViewById(R.id.name);
            if (row != null && name.equals(row.getText().toString())) {
                // Only laid-out children are searched, so the adapter position is the first
                // visible position plus the child index; if no child matches, an AssertionError is
                // thrown.
                Garage.tap(lv, lv.getFirstVisiblePosition() + i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Hands the finished page's result back to the page that started it. */
    private static void back(Activity page, Activity to) {
        // A result is read only from a page that has already finished.
        assertTrue(page.isFinishing());
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivity(), shadowOf(page).getResultCode(),
                shadowOf(page).getResultIntent());
    }

    @Test
    public void editSendsTheChangedFieldsAndTheListShowsThem() throws Exception {
        AddOrEditCarActivity edit = openEdit();
        // The edit page opens filled in with the first car's plate, name and IMEI.
        assertEquals("B-50101", field(edit, R.id.No).getText().toString());
        assertEquals("Blue van", field(edit, R.id.name).getText().toString());
        assertEquals(Garage.ONLINE, field(edit, R.id.imei).getText().toString());

        field(edit, R.id.No).setText("B-77777");
        edit.findViewById(R.id.done_btn).performClick();
        Cloud.waitFor(edit::isFinishing);
        Map<String, String> sent = cloud.api.lastCall("setCarEdit");
        assertEquals("B-77777", sent.get("plateNum"));
        assertEquals(Garage.ONLINE, sent.get("imei"));
        // With only the plate changed, the request carries the plate and the IMEI but neither the
        // name nor the model.
        assertFalse(sent.containsKey("deviceName"));
        assertFalse(sent.containsKey("carModels"));
        // Result code 100 is what the car list receives in order to reload.
        assertEquals(100, shadowOf(edit).getResultCode());
        assertEquals(edit.getString(R.string.edit_successful), ShadowToast.getTextOfLatestToast());

        // Returning 100 makes the list fetch again, so the row shows the new plate with its online
        // state.
        shadowOf(list).receiveResult(editIntent, 100, null);
        Cloud.waitFor(() -> CarListTest.rows(list).contains("B-77777 Online"));
    }

    @Test
    public void editRefusesAnEmptyPlateAndALongName() throws Exception {
        AddOrEditCarActivity edit = openEdit();
        // A plate of one space is refused just like an empty one.
        field(edit, R.id.No).setText(" ");
        edit.findViewById(R.id.done_btn).performClick();
        assertEquals(edit.getString(R.string.car_no_is_not_null), ShadowToast.getTextOfLatestToast());

        field(edit, R.id.No).setText("B-50101");
        // The text is 16 characters long against a limit of 15, which is why the error reads
        // 16/15.
        field(edit, R.id.name).setText("Sixteen letters!");
        edit.findViewById(R.id.done_btn).performClick();
        assertEquals("16/15", field(edit, R.id.name).getError().toString());
        // The pause and settle give any request time to go out before checking that none was sent.
        Thread.sleep(200);
        Garage.settle(100);
        assertNull(cloud.api.lastCall("setCarEdit"));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void brandPickerSetsTheModelAndTheEditKeepsIt() throws Exception {
        AddOrEditCarActivity edit = openEdit();
        // The model is chosen over four pages: brands, then CarSeriesActivity twice (series, then
        // models), then a confirmation page.
        edit.findViewById(R.id.brand_ll).performClick();
        BrandActivity brands = next(edit, BrandActivity.class);
        pick(brands, "Audi");
        CarSeriesActivity series = next(brands, CarSeriesActivity.class);
        pick(series, "A4L");
        CarSeriesActivity models = next(series, CarSeriesActivity.class);
        pick(models, "2016 45 TFSI");
        BrandVerifyActivity verify = next(models, BrandVerifyActivity.class);
        assertEquals("Audi", field(verify, R.id.brand).getText().toString());
        assertEquals("A4L", field(verify, R.id.chexi).getText().toString());
        assertEquals("2016 45 TFSI", field(verify, R.id.model).getText().toString());

        verify.findViewById(R.id.send_btn).performClick();
        Cloud.waitFor(verify::isFinishing);
        Map<String, String> set = cloud.api.lastCall("setCarModel");
        assertEquals(Garage.ONLINE, set.get("imei"));
        String path = set.get("val");
        assertEquals("1,2,4", path);    // Audi, A4L, 2016 45 TFSI in the stand-in's catalogue
        // The car's record already holds the new path after setCarModel, before Done is pressed on
        // the edit page.
        assertEquals(path, ApiServer.str(garage.online, "carModels"));

        // Results are handed back innermost first. Each back call takes the intent its starter
        // still has queued from next.
        back(verify, models);
        back(models, series);
        back(series, brands);
        back(brands, edit);
        // The edit page joins the brand, series and model names with spaces.
        assertEquals("Audi A4L 2016 45 TFSI", field(edit, R.id.brand).getText().toString());

        edit.findViewById(R.id.done_btn).performClick();
        Cloud.waitFor(edit::isFinishing);
        // Done sends the picked path as carModels, and the stored record keeps it unchanged.
        assertEquals(path, cloud.api.lastCall("setCarEdit").get("carModels"));
        assertEquals(path, ApiServer.str(garage.online, "carModels"));
    }
}
