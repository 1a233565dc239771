/*
 * Hosts a Cashfree checkout for one order. It reads the order id, payment session, mode and kind
 * (upi or web) from the intent, and finishes at once if PaymentRequest rejects them. It shows a
 * plain waiting screen, registers itself as the gateway callback and starts checkout only on a
 * fresh create. Verification, back, the cancel button and the failure dialog's check, close and
 * cancel actions all end in complete. complete returns RESULT_OK with the order id exactly once,
 * so RESULT_OK means only that checkout is over, not that the payment succeeded.
 */
package in.bravaro.visionlibrary;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cashfree.pg.api.CFPaymentGatewayService;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.webcheckout.CFWebCheckoutPayment;
import com.cashfree.pg.core.api.webcheckout.CFWebCheckoutTheme;
import com.cashfree.pg.ui.api.upi.intent.CFIntentTheme;
import com.cashfree.pg.ui.api.upi.intent.CFUPIIntentCheckout;
import com.cashfree.pg.ui.api.upi.intent.CFUPIIntentCheckoutPayment;

public class LibraryPaymentActivity extends AppCompatActivity implements CFCheckoutResponseCallback {
    private String session;
    private String mode;
    private String order;
    private String lastKind;
    /**
     * The failure dialog on screen, if any, so a second failure doesn't stack another dialog.
     */
    private AlertDialog failure;
    /**
     * Set by complete, so the result is sent once and no dialog opens afterward.
     */
    private boolean finished;

    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        session=getIntent().getStringExtra("session");
        mode=getIntent().getStringExtra("mode");
        lastKind=getIntent().getStringExtra("kind");
        order=getIntent().getStringExtra("order");
        if(!PaymentRequest.valid(order,session,mode,lastKind)){finish();return;}

        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(28,28,28,28);
        root.setBackgroundColor(Color.WHITE);
        TextView title=new TextView(this);
        title.setText("Vision Library\nSecure payment");
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(0xff80002b);
        root.addView(title);
        root.addView(new ProgressBar(this));
        Button cancel=new Button(this);
        cancel.setText("Return and check payment status");
        cancel.setOnClickListener(v -> complete());
        root.addView(cancel);
        setContentView(root);

        try{
            // Registered again on every create, including after recreation, so the current
            // instance receives the callbacks.
            CFPaymentGatewayService.getInstance().setCheckoutCallback(this);
            // A saved state means checkout was already launched before recreation, so it is not
            // started twice.
            if(state==null)launch(lastKind);
        } catch(Exception e){
            showFailure("The payment service could not initialize. Please check your connection and payment status.");
        }
    }

    private void launch(String kind){
        lastKind=kind;
        try{
            // Any mode other than production uses the sandbox; valid lets through only production
            // or sandbox.
            CFSession s=new CFSession.CFSessionBuilder().setEnvironment("production".equals(mode)?CFSession.Environment.PRODUCTION:CFSession.Environment.SANDBOX).setOrderId(order).setPaymentSessionID(session).build();
            // upi opens the UPI intent checkout; any other kind, which valid limits to web, opens
            // the web checkout.
            if("upi".equals(kind)){
            CFIntentTheme theme=new CFIntentTheme.CFIntentThemeBuilder().setPrimaryTextColor("#3B2030").setBackgroundColor("#FFFFFF").build();
            CFUPIIntentCheckout checkout=new CFUPIIntentCheckout.CFUPIIntentBuilder().build();
            CFUPIIntentCheckoutPayment payment=new CFUPIIntentCheckoutPayment.CFUPIIntentPaymentBuilder().setSession(s).setCfUPIIntentCheckout(checkout).setCfIntentTheme(theme).build();
            CFPaymentGatewayService.getInstance().doPayment(this,payment);
            } else {
                CFWebCheckoutTheme theme=new CFWebCheckoutTheme.CFWebCheckoutThemeBuilder().setNavigationBarBackgroundColor("#80002B").setNavigationBarTextColor("#FFFFFF").build();
                CFWebCheckoutPayment payment=new CFWebCheckoutPayment.CFWebCheckoutPaymentBuilder().setSession(s).setCFWebCheckoutUITheme(theme).build();
                CFPaymentGatewayService.getInstance().doPayment(this,payment);
            }
        } catch(Exception e){
            showFailure("Checkout could not start. Check payment status before trying again.");
        }
    }

    @Override public void onPaymentVerify(String orderId){complete();}

    @Override public void onPaymentFailure(CFErrorResponse response,String orderId){
        // A null response gets a fixed message; otherwise the gateway's message is shown.
        showFailure(response==null?"Cashfree did not complete checkout.":response.getMessage());
    }

    private void showFailure(String message){
        runOnUiThread(() -> {
            // Builds the dialog on the UI thread, and skips it once the activity is finished or
            // while another failure dialog is showing.
            if(finished||isFinishing()||isDestroyed()||failure!=null&&failure.isShowing())return;
            // Line breaks collapse to spaces and the text is cut at 240 characters, so a
            // 300-character message keeps its first 240.
            String clean=message==null?"Checkout did not complete.":message.replaceAll("[\\r\\n]+"," ");
            if(clean.length()>240)clean=clean.substring(0,240);
            AlertDialog.Builder b=new AlertDialog.Builder(this)
                .setTitle("upi".equals(lastKind)?"UPI checkout could not complete":"Checkout could not complete")
                .setMessage(clean+"\n\nIf your account was debited, check status before another attempt.")
                .setPositiveButton("Check status",(d,w) -> complete())
                .setNegativeButton("Close",(d,w) -> complete())
                .setOnCancelListener(d -> complete());
            // For UPI, this button retries the same order and session through web checkout instead
            // of closing.
            if("upi".equals(lastKind))b.setNeutralButton("Cards / Other",(d,w) -> {failure=null;launch("web");});
            failure=b.create();
            failure.show();
        });
    }

    /**
     * Back returns the order like every other exit, instead of leaving without a result.
     */
    @Override public void onBackPressed(){complete();}

    private void complete(){
        if(finished)return;
        finished=true;
        setResult(RESULT_OK,new Intent().putExtra("order",order));
        finish();
    }
}
