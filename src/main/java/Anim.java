import javax.microedition.lcdui.Graphics;

/**
 * Playback of one animation of a Sprites: the current step, its ticks, and for how long to play.
 */
public class Anim
{
    public Sprites sprites;
    public int baseY;
    public int drawX;
    private int animation;
    private int step;
    private int stepTicks;
    private int tick;
    /** Ticks left to loop; -1 plays the animation once. */
    private int remaining = -1;
    private boolean playing;

    public Anim(Sprites s)
    {
        sprites = s;
    }

    /**
     * Plays animation anim once from its first step.
     */
    public void play(int anim)
    {
        animation = anim;
        step = 0;
        stepTicks = 0;
        tick = 0;
        remaining = -1;
        playing = true;
    }

    /**
     * Loops animation anim for the given number of ticks.
     */
    public void playFor(int anim, int ticks)
    {
        play(anim);
        remaining = ticks;
    }

    /**
     * Loops the idle animation 0 for the given number of ticks.
     */
    public void playIdle(int ticks)
    {
        playFor(0, ticks);
    }

    public void update()
    {
        if (!playing)
            return;
        tick++;
        if (remaining >= 0 && --remaining <= 0)
        {
            playing = false;
            return;
        }
        if (++stepTicks >= sprites.animTicks[animation][step])
        {
            stepTicks = 0;
            if (++step >= sprites.getFrameCount(animation))
            {
                if (remaining < 0)
                {
                    step--;
                    playing = false;
                }
                else
                    step = 0;
            }
        }
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public int getAnimation()
    {
        return animation;
    }

    public int getFrame()
    {
        return step;
    }

    public int getTick()
    {
        return tick;
    }

    public int getSpriteFrame()
    {
        return sprites.animFrames[animation][step];
    }

    public void draw(Graphics g, int anchor)
    {
        if (sprites.image != null)
            sprites.drawFrame(g, getSpriteFrame(), drawX, baseY, anchor);
    }
}
