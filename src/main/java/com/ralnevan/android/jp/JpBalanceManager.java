/*
 * Keeps a process-wide registry of BalanceButton views and refreshes the visible ones on request.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.DebugLog;

import java.util.ArrayList;

public final class JpBalanceManager {
	private static JpBalanceManager instance = null;
	
	private ArrayList<BalanceButton> buttons = new ArrayList<BalanceButton>();
	
	private JpBalanceManager(){
		
	}

	/**
	 * Each call replaces the instance, dropping all registered buttons.
	 */
	public static JpBalanceManager createInstance() {
		instance = new JpBalanceManager();
		return instance;
	}
	
	/**
	 * Before createInstance this logs and returns null, so callers must create first.
	 */
	public static JpBalanceManager getInstance() {
		if(instance == null){
			DebugLog.info("BalanceController", "BalanceControlller's instance is not created yet.", new IllegalStateException());
		}
		return instance;
	}
	
	/**
	 * Duplicates, judged by equals, are skipped.
	 */
	public void addButton(BalanceButton button){
		if(!buttons.contains(button)){
			buttons.add(button);
		}
	}
	
	public void removeButton(BalanceButton button){
		buttons.remove(button);
	}
	
	public void updateButtons(){
		DebugLog.debug("BalanceController", "Updating balance buttons.");
		for(BalanceButton button : buttons){
			// Only buttons that isShown reports as shown get update().
			if(button.isShown()){
				button.update();
			}
		}
	}
	
}
