/*
 * Calls license.ping() repeatedly on a Swing timer from construction until stopPing.
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.impl.license.License;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class PingHandler
{
    private License license;
    private Timer   t;

    public PingHandler(License lic)
    {
        license = lic;
        Config config = lic.getConfig();
        // pingFreq counts minutes: a value of 5 gives a 300000 ms period.
        t = new Timer(config.pingFreq * 60000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (e.getSource() == t)
                    license.ping();
            }
        });
        t.start();
    }

    public void stopPing()
    {
        t.stop();
    }
}
