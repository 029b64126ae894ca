/*
 * Animates up to 80 falling white streaks held as start, end and current triples in one shared
 * static int array, and loads a fixed-size data blob from a resource. initParticles allocates the
 * array and seeds each triple at a random point of its path; drawParticles needs that array, and
 * each call refills free slots, draws and advances every particle, then compacts the finished
 * ones. The other methods are empty.
 */
package ixralix;

import app.engine.core.GameCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleEffect
    implements CommandListener
{

    public void commandAction(Command command, Displayable displayable)
    {
    }

    public static void drawParticles(Graphics g)
    {
        // Slots freed by the last compaction are refilled here with current equal to start, unlike
        // initParticles, which adds a random 0 to 100 so the first wave is staggered.
        while(particleCount < 80) 
        {
            int k = GameCanvas.randomRange(-240, 241);
            particles[particleCount * 3] = k;
            particles[particleCount * 3 + 1] = k + 100;
            particles[particleCount * 3 + 2] = k;
            particleCount++;
        }
        g.setClip(0, 0, 128, 116);
        g.setColor(0xffffff);
        for(int i = 0; i < 80; i++)
        {
            // x moves 10 per frame and y is the progress scaled by 240/100, so start -50 at x 0
            // gives y = 50 * 240 / 100 = 120.
            int k = particles[i * 3 + 2] + 10;
            int n = (k - particles[i * 3]) * 240 / 100;
            g.drawLine(k, n, k + 8, n + 8);
            // A particle lives until x reaches start + 100, i.e. ten draws from a fresh start.
            if(k < particles[i * 3 + 1])
            {
                particles[i * 3 + 2] = k;
                continue;
            }
            particles[i * 3] = 0;
            particles[i * 3 + 1] = 0;
            particles[i * 3 + 2] = 0;
        }

        // A zero start marks a retired slot, which takes the last triple, checked in its turn. A
        // particle spawned at 0 is removed too.
        for(int j = 0; j < particleCount; j++)
            if(particles[j * 3] == 0)
            {
                particles[j * 3] = particles[(particleCount - 1) * 3];
                particles[j * 3 + 1] = particles[(particleCount - 1) * 3 + 1];
                particles[j * 3 + 2] = particles[(particleCount - 1) * 3 + 2];
                particleCount--;
                j--;
            }

    }

    public void onShow()
    {
    }

    public static void initParticles()
    {
        // Three ints per particle for 80 particles.
        particles = new int[240];
        while(particleCount < 80) 
        {
            int i = GameCanvas.randomRange(-240, 241);
            int j = GameCanvas.randomRange(0, 101);
            particles[particleCount * 3] = i;
            particles[particleCount * 3 + 1] = i + 100;
            particles[particleCount * 3 + 2] = i + j;
            particleCount++;
        }
    }

    public ParticleEffect()
    {
    }

    public static void resetState()
    {
    }

    public static void loadData()
    {
        // The buffer has a fixed size, and readFully is expected to fill it.
        dataBytes = new byte[35896];
        InputStream in = dataBytes.getClass().getResourceAsStream("/data/Data.lmp");
        try
        {
            MapEngine.readFully(in, dataBytes);
            in.close();
            in = null;
            return;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        // Only reached after an IOException, so callers must handle a null dataBytes.
        dataBytes = null;
    }

    public static byte dataBytes[];
    public static Image portraitImage;
    public static Image battleBackground;
    public static Image fontImage;
    public static int particles[];
    public static int particleCount = 0;
    public static int frameCounter;
    public static int timeStamp;
    public static int spawnCount;
    public static int gotoTarget;
    public static Command okCommand;
    public static Command backCommand;
    public static Command exitCommand;
    public static Command helpCommand;
    public static Command startCommand;
}
