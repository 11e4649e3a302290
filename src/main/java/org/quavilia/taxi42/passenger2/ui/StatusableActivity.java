/*
 * Adds a shared status header to the stateful base screen. The overridden setContentView binds the
 * header views and attaches their click handlers, and updateState redraws the login, balance,
 * bonus balance, shift state and place from the application's State. Tapping the login or balance
 * labels offers to send diagnostic logs. Tapping the state column opens a dialog that saves the
 * auto-assign radius and sends a state-change command through a UserTask. Between onResume and
 * onPause the activity is the application's network and position listener, and those callbacks
 * rewrite the connection and GPS labels, so the views must already be bound when they fire.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.quavilia.taxi42.passenger2.Logger;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.listeners.NetworkListener;
import org.quavilia.taxi42.passenger2.listeners.PositionListener;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.UserTask;

public class StatusableActivity extends StatefulActivity implements NetworkListener, PositionListener {

	/**
	 * Header views are assigned only in setContentView, so they stay null until a subclass calls
	 * it. updateState treats a null callName_text as "no header bound".
	 */
	private TextView callName_text;
	private TextView balance_caption;
	private TextView balance_text;
    private TextView bonuses_caption;
    private TextView bonus_balance_text;
	private TextView place_text;
	private TextView state_text;
	private ImageView state_image;
	private ImageView gps_image;
	private ImageView connection_image;
	private TextView gps_text;
	private TextView connection_text;
	
	/**
	 * Prints at most one fractional digit and drops a trailing zero, so a radius of 1.0 shows as
	 * "1" and 1.5 as "1.5".
	 */
	private NumberFormat nf = new DecimalFormat("#.#");

	/**
	 * Inflates the layout through the base class first, because findViewById can only resolve the
	 * header ids after that. Every id looked up here is dereferenced without a null check except
	 * the auto-place checkbox, so the layout must contain them all.
	 */
	@Override
	public void setContentView(int layoutResID) {
		Logger.log("[StatusableActivity] setContentView");
		super.setContentView(layoutResID);
		callName_text = (TextView)findViewById(R.id.call_name_text);
		callName_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog d = Utils.yesNo(StatusableActivity.this, "Диагностика", "Отослать диагностическую информацию разработчику (никаких персональных данных отправлено не будет)?",
						"Отправить", "Не отправлять");
				d.findViewById(R.id.yes_button).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the logs under the current driver's login, or under "NC" when the
						// application has no driver yet.
						Logger.sendLogs(application().driver() != null ? application().driver().getLogin() : "NC", "manual");
						d.dismiss();
					}
				});

				d.findViewById(R.id.no_button).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				d.show();
			}
		});
		
		balance_caption = (TextView)findViewById(R.id.balance_caption);
		// Shows the same diagnostics prompt as the login label.
		balance_caption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog d = Utils.yesNo(StatusableActivity.this, "Диагностика", "Отослать диагностическую информацию разработчику (никаких персональных данных отправлено не будет)?",
						"Отправить", "Не отправлять");
				d.findViewById(R.id.yes_button).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.sendLogs(application().driver() != null ? application().driver().getLogin() : "NC", "manual");
						d.dismiss();
					}
				});

				d.findViewById(R.id.no_button).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				d.show();
			}
		});
		
		balance_text = (TextView)findViewById(R.id.balance_text);
		// Shows the same diagnostics prompt again, for the balance value.
		balance_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog d = Utils.yesNo(StatusableActivity.this, "Диагностика", "Отослать диагностическую информацию разработчику (никаких персональных данных отправлено не будет)?",
						"Отправить", "Не отправлять");
				d.findViewById(R.id.yes_button).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.sendLogs(application().driver() != null ? application().driver().getLogin() : "NC", "manual");
						d.dismiss();
					}
				});

				d.findViewById(R.id.no_button).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				d.show();
			}
		});

        bonuses_caption = (TextView)findViewById(R.id.bonuses_caption);
        // Shows the same diagnostics prompt once more, for the bonus caption.
        bonuses_caption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog d = Utils.yesNo(StatusableActivity.this, "Диагностика", "Отослать диагностическую информацию разработчику (никаких персональных данных отправлено не будет)?",
                        "Отправить", "Не отправлять");
                d.findViewById(R.id.yes_button).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.sendLogs(application().driver() != null ? application().driver().getLogin() : "NC", "manual");
                        d.dismiss();
                    }
                });

                d.findViewById(R.id.no_button).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                d.show();
            }
        });

        // The bonus value itself gets no click handler; updateState only shows or hides it.
        bonus_balance_text = (TextView)findViewById(R.id.bonus_balance);

		state_text = (TextView)findViewById(R.id.state_text);
		place_text = (TextView)findViewById(R.id.place_name_text);

		state_image = (ImageView)findViewById(R.id.state_image);

		gps_image = (ImageView)findViewById(R.id.gps_image);

		connection_image = (ImageView)findViewById(R.id.connection_image);

		gps_text = (TextView)findViewById(R.id.gps_text);

		connection_text = (TextView)findViewById(R.id.connection_text);

		
        // Each tap inflates a new state dialog. All three state rows store the slider's radius
        // before acting, so the chosen distance is saved even when no command is sent.
        LinearLayout state_column = (LinearLayout)findViewById(R.id.state_column);
        state_column.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                View sd = getLayoutInflater().inflate(R.layout.state_dialog, null);
                final Dialog d = new Dialog(StatusableActivity.this);
                d.setTitle("Статус");
                d.setContentView(sd);
                final TextView radiusText = (TextView)d.findViewById(R.id.dstate_text);
                final SeekBar sb = (SeekBar)d.findViewById(R.id.dstate_radius);
                final TextView radiusLabel = (TextView)d.findViewById(R.id.distance_radius_label);
                // The radius controls only make sense in light mode, so they are hidden otherwise.
                // Their listener and progress are still set, and the rows still read them on save.
                if (!state().isLight()) {
                    radiusText.setVisibility(View.GONE);
                    sb.setVisibility(View.GONE);
                    radiusLabel.setVisibility(View.GONE);
                }
                sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress is offset by one so the smallest radius is 0.1 km. For example,
                        // progress 14 gives (14 + 1) / 10 = 1.5, displayed as "1.5".
                        radiusText.setText(nf.format((seekBar.getProgress() + 1) / 10.0f));
                    }
                });
                // Inverts the display mapping: a stored distance of 1.5 gives round(15) - 1 = 14.
                // The label is set by hand afterwards in case setProgress does not change the
                // value and so fires no callback.
                sb.setProgress(Math.round(application().autoAssignDistance() * 10) - 1);
                radiusText.setText(nf.format((sb.getProgress() + 1) / 10.0f));

                final State state = application().state();

                TextView onlineText = (TextView)d.findViewById(R.id.online_text);
                if (state.isOffline()) {
                    // An offline driver sees the "on" row labelled as starting a shift; any other
                    // state labels it as free.
                    onlineText.setText("Начать смену");
                } else {
                    onlineText.setText("Свободен");
                }
                LinearLayout autoPlaceLayout = (LinearLayout)sd.findViewById(R.id.autoPlaceLayout);
                // The auto-place option is the inverse of the radius controls: it is shown only
                // outside light mode.
                autoPlaceLayout.setVisibility(state.isLight() ? View.GONE : View.VISIBLE);

                CheckBox autoPlaceCheckbox = (CheckBox)sd.findViewById(R.id.autoPlaceCheckbox);
                // Unlike the other dialog views, this checkbox is null-checked. Its changes are
                // written to the application at once, not when a row is tapped.
                if(autoPlaceCheckbox != null){
                    autoPlaceCheckbox.setChecked(application().useAutoPlace());
                    autoPlaceCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            application().useAutoPlace(isChecked);
                        }
                    });
                }

                // The "on" row: from offline it starts the shift with state 0, from paused it sets
                // state 0, and when already free it only redraws the header so a new radius shows
                // up.
                sd.findViewById(R.id.state_on_row).setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The dialog is dismissed before any command is queued. The state is
                        // re-read here rather than taken from the captured one, because it may
                        // have changed while the dialog was open.
                        d.dismiss();
                        application().autoAssignDistance((sb.getProgress() + 1) / 10.0f);
                        State st = application().state();
                        if (st.isOffline())
                            (new UserTask(application())).execute(Commander.driverOn(0, driver()));
                        else if (st.isPaused())
                            (new UserTask(application())).execute(Commander.setDriverState(0, driver()));
                        else
                            stateUpdated();
                    }
                });

                // The paused row: from offline it starts the shift directly in state 2, and from
                // free it switches to state 2. In any other state, such as already paused, only
                // the radius is saved.
                sd.findViewById(R.id.state_paused_row).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        application().autoAssignDistance((sb.getProgress() + 1) / 10.0f);

                        State st = application().state();

                        if (st.isOffline()) {
                            (new UserTask(application())).execute(Commander.driverOn(2, driver()));

                        } else
                            if (st.isFree())
                                (new UserTask(application())).execute(Commander.setDriverState(2, driver()));
                    }
                });

                // The off row sends driverOff whatever the current state is.
                sd.findViewById(R.id.state_off_row).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        application().autoAssignDistance((sb.getProgress() + 1) / 10.0f);
                        (new UserTask(application())).execute(Commander.driverOff(driver()));
                    }
                });

                d.show();
            }
        });
		Logger.log("[StatusableActivity] setContentView completed");
	}
	
	@Override
	protected void onResume() {
		Logger.log("[StatusableActivity] onResume");
		super.onResume();
		application().setNetworkListener(this);
		application().setPositionListener(this);
		Logger.log("[StatusableActivity] onResume completed");
	}
	@Override
	protected void onPause() {
		Logger.log("[StatusableActivity] onPause");
		super.onPause();
		application().removeNetworkListener();
		application().removePositionListener();
		Logger.log("[StatusableActivity] onPause completed");
	}
	@Override
	public void updateState() {
		Logger.log("[StatusableActivity] updateState");
		// A null login view means setContentView never bound a header, so the activity closes
		// itself instead of failing on the views below.
		if (callName_text == null) {
			finish();
			Logger.log("[StatusableActivity] updateState completed (no callName_text)");
			return;
		}
		State state = application().state();
		callName_text.setText(driver().getLogin());
		balance_text.setText(Utils.formatMoney(state.getBalance()));

        // Bonuses are shown only when the balance is strictly positive; zero or negative hides
        // both the caption and the value.
        if(state.getBonusBalance() > 0) {
            bonuses_caption.setVisibility(View.VISIBLE);
            bonus_balance_text.setVisibility(View.VISIBLE);
            bonus_balance_text.setText(String.valueOf(state.getBonusBalance()));
        }else{
            bonuses_caption.setVisibility(View.GONE);
            bonus_balance_text.setVisibility(View.GONE);
        }

		// Offline shows red and hides the place. Paused shows yellow and free shows green, and
		// both add the place text when there is any.
		if (state.isOffline()) {
			state_image.setImageResource(R.drawable.red);
			state_text.setText("Не на смене");
			place_text.setVisibility(View.GONE);
		} else if (state.isPaused()) {
			state_image.setImageResource(R.drawable.yellow);
			state_text.setText("Не назначать");
			String text = getDriverPlaceText();
			if (text != null && !"".equals(text)) {
				place_text.setVisibility(View.VISIBLE);
				place_text.setText("("+getDriverPlaceText()+")");
			} else
				place_text.setVisibility(View.GONE);
		} else {
			state_image.setImageResource(R.drawable.green);
			if (state.isLight()) {
				// In light mode the free label also carries the auto-assign radius in kilometres.
				state_text.setText("Свободен ("+application().autoAssignDistance()+"км)");
			} else {
				state_text.setText("Свободен");
			}
			String text = getDriverPlaceText();
			if (text != null && !"".equals(text)) {
				place_text.setVisibility(View.VISIBLE);
				place_text.setText("("+getDriverPlaceText()+")");
			} else
				place_text.setVisibility(View.GONE);
		}
		
	    // Calls the listener callbacks directly so the indicators match the application's current
	    // flags.
	    if (application().hasNetwork()) {
	    	networkConnected();
	    } else {
	    	networkConnecting();
	    }
	    
	    if (application().hasPosition()) {
	    	positionFound();
	    } else {
	    	searchingPosition();
	    }
	    
	    Logger.log("[StatusableActivity] updateState completed");
	}
	
	/**
	 * Looks up the place name by the state's place key. Outside light mode it adds queue
	 * positions: with place key "7", placeNum 3 and placeNum2 5, the result is "<name>, 3-й/5-й".
	 */
	private String getDriverPlaceText() {
		Logger.log("[StatusableActivity] getDriverPlaceText");
		State state = state();
		String place = application().getPlaces().get(state.getPlace());
		// A missing name falls back to the "no district" label. An empty name falls back only
		// outside light mode, so in light mode it stays empty and updateState hides the place
		// view.
		if (place == null || ("".equals(place) && !state.isLight()))
			place = "без района";
		if (!state.isLight()) {
			// With no place, or place "0", only the second position is appended, giving "без
			// района, 5-й" for placeNum2 5.
			if (state.getPlace() == null || "0".equals(state.getPlace()))
				place += ", "+state.getPlaceNum2()+"-й";
			else
				place += ", "+state.getPlaceNum()+"-й"+"/"+state.getPlaceNum2()+"-й";	
		}
		Logger.log("[StatusableActivity] getDriverPlaceText completed");
		return place;
	}
	
	/**
	 * The header and footer helpers are null-safe, so layouts without these ids simply ignore the
	 * calls.
	 */
	protected void showHeader() {
		Logger.log("[StatusableActivity] showHeader");
		View header = findViewById(R.id.header);
		if (header != null)
			header.setVisibility(View.VISIBLE);
		Logger.log("[StatusableActivity] showHeader completed");
	}

	protected void hideHeader() {
		Logger.log("[StatusableActivity] hideHeader");
		View header = findViewById(R.id.header);
		if (header != null)
			header.setVisibility(View.GONE);
		Logger.log("[StatusableActivity] hideHeader completed");
	}
	
	protected void showFooter() {
		Logger.log("[StatusableActivity] showFooter");
		View footer = findViewById(R.id.footer);
		if (footer != null)
			footer.setVisibility(View.VISIBLE);
		Logger.log("[StatusableActivity] showFooter completed");
	}

	protected void hideFooter() {
		Logger.log("[StatusableActivity] hideFooter");
		View footer = findViewById(R.id.footer);
		if (footer != null)
			footer.setVisibility(View.GONE);
		Logger.log("[StatusableActivity] hideFooter completed");
	}
	
	/**
	 * Sets the message first and then shows the block. The text view is optional inside the
	 * progress layout.
	 */
	protected void showInnerProgress(String text) {
		Logger.log("[StatusableActivity] showInnerProgress");
		LinearLayout prog = (LinearLayout)findViewById(R.id._inner_progress);
		if (prog != null) {
			TextView pt = (TextView)prog.findViewById(R.id.progress_text);
			if (pt != null)
				pt.setText(text);
			prog.setVisibility(View.VISIBLE);
		}
		Logger.log("[StatusableActivity] showInnerProgress completed");
	}

	protected void hideInnerProgress() {
		Logger.log("[StatusableActivity] hideInnerProgress");
		LinearLayout prog = (LinearLayout)findViewById(R.id._inner_progress);
		if (prog != null) {
			prog.setVisibility(View.GONE);
		}
		Logger.log("[StatusableActivity] hideInnerProgress completed");
	}
	
	/**
	 * These callbacks touch only the labels bound in setContentView. The GPS methods reset the
	 * text colour to white each time, while the connection label's colour is never changed.
	 */
	@Override
	public void networkConnecting() {
		connection_text.setText("Подключение...");
	}
	
	@Override
	public void networkConnected() {
		connection_text.setText("Подключен");
	}
	
	@Override
	public void searchingPosition() {
		gps_text.setText("Поиск спутников...");
		gps_text.setTextColor(Color.WHITE);
	}
	
	@Override
	public void positionFound() {
		gps_text.setTextColor(Color.WHITE);
		gps_text.setText("Подключен");
	}
}
