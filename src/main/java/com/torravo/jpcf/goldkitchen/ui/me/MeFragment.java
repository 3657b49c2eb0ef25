/*
 * Runs the "me" tab, switching between a logged-in panel that shows the user's telephone and a
 * logged-out panel. Each onResume runs RuntimeContext.tryLogin with false through refreshView, and
 * the callbacks pick the panel. Taps arrive in onClick: settings opens directly, while the other
 * handled targets wait for tryLogin with true. A successful login from btn_login leads back into
 * refreshView, so the panels follow the new state.
 */
package com.torravo.jpcf.goldkitchen.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.ui.order.OrdersFragment;
import com.torravo.jpcf.goldkitchen.ui.order.SafetyTraceFragment;

public class MeFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    /**
     * The two panels that refreshView switches between.
     */
    private View me_login;
    private View me_no_login;
    private View btn_login;
    private View btn_msg;
    private View btn_settings;
    private View my_order;
    private View my_safety_trace;
    private View my_address;
    /**
     * Shows the telephone from RuntimeContext once a login check succeeds, not a separate
     * nickname.
     */
    private TextView user_nick_name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_me, container, false);
        me_login = rootView.findViewById(R.id.me_login);
        me_no_login = rootView.findViewById(R.id.me_no_login);
        btn_login = rootView.findViewById(R.id.btn_login);
        btn_msg = rootView.findViewById(R.id.btn_msg);
        btn_settings = rootView.findViewById(R.id.btn_settings);
        my_order = rootView.findViewById(R.id.my_order);
        my_safety_trace = rootView.findViewById(R.id.my_safety_trace);
        my_address = rootView.findViewById(R.id.my_address);
        user_nick_name = (TextView) rootView.findViewById(R.id.user_nick_name);

        btn_login.setOnClickListener(this);
        btn_msg.setOnClickListener(this);
        btn_settings.setOnClickListener(this);
        my_order.setOnClickListener(this);
        my_safety_trace.setOnClickListener(this);
        my_address.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Checking on every resume updates the panels whenever the user returns from login,
        // settings or any screen opened from here.
        super.onResume();
        refreshView();
    }

    private void refreshView() {
        // Success passes me_login first to UIUtils.toggle and sets the telephone; failure passes
        // me_no_login first. The result only redraws this screen and does not open anything.
        RuntimeContext.tryLogin(context, false, new GkResult<Object>() {
            @Override
            public void success(Object data, String requestUrl) {
                UIUtils.toggle(me_login, me_no_login);
                user_nick_name.setText(RuntimeContext.getUserTelephone());
            }

            @Override
            public void failure(String msg) {
                UIUtils.toggle(me_no_login, me_login);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Order, trace, address and login go through tryLogin with true and act only on success. A failed
        // login leaves this screen unchanged.
        switch (v.getId()) {
            case R.id.btn_settings:
                // Settings opens without any login check.
                FragmentEmptyActivity.start(context, SettingsFragment.class);
                break;
            case R.id.btn_login:
                RuntimeContext.tryLogin(context, true, new GkResult<Object>() {
                    @Override
                    public void success(Object data, String requestUrl) {
                        // Checks again after logging in, so the logged-in panel and telephone are
                        // drawn from the fresh state.
                        refreshView();
                    }
                });
                break;
            case R.id.my_order:
                RuntimeContext.tryLogin(context, true, new GkResult<Object>() {
                    @Override
                    public void success(Object data, String requestUrl) {
                        startActivity(OrdersFragment.class);
                    }
                });
                break;
            case R.id.my_safety_trace:
                RuntimeContext.tryLogin(context, true, new GkResult<Object>() {
                    @Override
                    public void success(Object data, String requestUrl) {
                        startActivity(SafetyTraceFragment.class);
                    }
                });
                break;
            case R.id.my_address:
                RuntimeContext.tryLogin(context, true, new GkResult<Object>() {
                    @Override
                    public void success(Object data, String requestUrl) {
                        startActivity(AddressFragment.class);
                    }
                });
                break;
        }

    }

}
