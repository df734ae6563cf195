/*
 * CyviRo.init runs in onCreate, before the page calls that onResume makes, and push registration
 * starts there too. Each resume opens the same page again and fills in all its data. onPause
 * closes the page under the name it was opened with and reports the move to the background, before
 * super.onPause.
 */
package kr.co.cyviro.example;

import android.app.Activity;
import android.os.Bundle;

import kr.co.cyviro.push.PushCore;
import kr.co.cyviro.tracker.CyviRo;

/**
 * A minimal app screen that uses the SDK: a product page with a goal, an order, a click and
 * member data, sent when the screen goes to the background; and push registration.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CyviRo.init(this);
        PushCore.getInstance().saveDiviceInfo(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The product, goal, order, click and member values set below follow startPage, and they
        // are set again on every resume.
        CyviRo.startPage("ProductDetail");
        CyviRo.setPageIdentity("PDV");
        CyviRo.setProduct("P-100", "Running shoes");
        CyviRo.setProductCategory("C-10", "Shoes");
        CyviRo.setGoal(CyviRo.GOAL_1, 1);
        CyviRo.setGoalProduct("P-100");
        CyviRo.setOrderProduct("P-100");
        CyviRo.setOrderAmount(59000);
        CyviRo.setOrderQuantity(1);
        CyviRo.setOrderNo("ORDER-1");
        CyviRo.setClickData("BUTTON", "buy");
        CyviRo.setMember(CyviRo.MEMBER);
        CyviRo.setGender(CyviRo.GENDER_FEMALE);
        CyviRo.setAge(CyviRo.AGE_30_TO_39);
    }

    @Override
    protected void onPause() {
        // The name matches the one given to startPage.
        CyviRo.endPage("ProductDetail");
        CyviRo.changedToBackground();
        super.onPause();
    }
}
