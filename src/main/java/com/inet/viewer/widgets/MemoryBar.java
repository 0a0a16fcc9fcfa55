package com.inet.viewer.widgets;

import com.inet.viewer.Msg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Timer;

/**
 * Zeigt den aktuellen Speicherverbrauch der JVM in einer
 * Fortschrittsanzeige an.
 */
public class MemoryBar extends CustomProgressBar
{
	public MemoryBar()
	{
		super(  );
		
	}

	/**
	 *Aktualisieren der Speicheranzeige 
	 */
	private void update() {

		Runtime runtime = Runtime.getRuntime();

		// Whole megabytes by integer division. Example: 67,108,864 bytes gives 64, and 1.9 MB
		// gives 1.
		int memTotal = (int) (runtime.totalMemory() / (1024 * 1024));

		//only update if the memory total has been changed
		if (memTotal != this.getTotal())
			this.setTotal(memTotal);
		//only update if the current value has been changed
		if ((int) ((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)) != this.getValue()) {
			// Used memory is total minus free, also truncated to whole megabytes.
			this.setValue((int) ((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)));
		}
		//Tool Tip Text
		this.setToolTipText(Msg.getMsg("MemoryBar.max_memory") + " " + String.valueOf((int) (runtime.maxMemory() / (1024 * 1024)))+" M");
		
	}
	/**
	 * Standard Gui konfiguration dieses Objektes.
	 * Konfiguriert wird:
	 * <ul>
	 * <li>Farbe</li>
	 * <li>representierende Einheit</li>
	 * <li>Trennzeichen</li>
	 * <li>Rahmen</li>
	 * <li>Aktualisierungs-Timer</li>
	 * <li>Größe</li>
	 * </ul>
	 */
	void initGui() {
		this.setBarColor(new Color(255,255,230),new Color(200,200,0));
		this.setUnit("M");
		this.setDivider(" " + Msg.getMsg("MemoryBar.of") + " ");
		
		this.setBorder(BorderFactory.createLoweredBevelBorder());

	
		// The Swing timer calls update once per second on the event dispatch thread.
		this.timer =new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				update();
			}
		});

		this.timer.start();

		// Equal minimum, preferred and maximum sizes fix the bar at 100x25.
		this.setMinimumSize(new Dimension(100, 25));
		this.setPreferredSize(new Dimension(100, 25));
		this.setMaximumSize(new Dimension(100, 25));
		

	}

	/**
	 * The timer runs only while the bar is in a displayed hierarchy: started when added, stopped
	 * when removed.
	 */
	public void addNotify() {
		if (!this.timer.isRunning())
			this.timer.start();
		super.addNotify();
	}

	public void removeNotify() {
		if (this.timer.isRunning())
			this.timer.stop();
		super.removeNotify();
	}
}
