import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite whose frames are an image bank loaded through the command table, the way the
 * bitmap fonts get their glyphs. Its sub-resource holds the command token, the time of one frame
 * in ms (0: no timed animation) and a loop flag (0: the animation plays once and stops on its last
 * frame). Frames are drawn centred on the position.
 */
public class Sprite extends javax.microedition.lcdui.game.Sprite {
    private final Image[] frames;
    private final int frameTime;
    private final boolean loop;
    private int current;
    private int elapsed;
    private int animation;
    private int state;

    private Sprite(Image[] frames, int frameTime, boolean loop) {
        super(frames[0]);
        this.frames = frames;
        this.frameTime = frameTime;
        this.loop = loop;
    }

    public static Sprite load(GameScreen screen, int id) throws IOException {
        DataInputStream dis = GameMidlet.openSubResource(id);
        if (dis == null) {
            throw new IOException();
        }
        int token = dis.readInt();
        int frameTime = dis.readUnsignedShort();
        boolean loop = dis.read() != 0;
        dis.close();
        GameMidlet.runCommand(token);
        int bank = GameMidlet.commandTable[token + 7];
        if (bank < 0) {
            throw new IOException();
        }
        return new Sprite(GameMidlet.imageBanks[bank], frameTime, loop);
    }

    public final void draw(Graphics g) {
        g.drawImage(this.frames[this.current], this.getX(), this.getY(), Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void animate(long dt) {
        this.setElapsed((int) (this.elapsed + dt));
    }

    /**
     * The frame follows the time: it wraps when the sprite loops, and stays on the last otherwise.
     */
    public final void setElapsed(int time) {
        this.elapsed = time;
        if (this.frameTime > 0) {
            int frame = time / this.frameTime;
            this.current = this.loop ? frame % this.frames.length : Math.min(frame, this.frames.length - 1);
        }
    }

    public final void setCurrentFrame(int frame) {
        this.selectFrame(frame);
        this.elapsed = frame * this.frameTime;
    }

    public final void selectFrame(int frame) {
        this.current = frame;
    }

    public final void setSequence(int frame) {
        this.setCurrentFrame(frame);
    }

    public final int getFrameTotal() {
        return this.frames.length;
    }

    public final boolean isFinished() {
        return !this.loop && this.elapsed >= this.frames.length * this.frameTime;
    }

    /**
     * Animation n shows frame n.
     */
    public final void setAnimation(int animation) {
        this.animation = animation;
        this.setCurrentFrame(animation % this.frames.length);
    }

    public final int getAnimation() {
        return this.animation;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final int getState() {
        return this.state;
    }

    public final int frameWidth() {
        return this.frames[this.current].getWidth();
    }

    public final int frameHeight() {
        return this.frames[this.current].getHeight();
    }

    /**
     * How far the frame reaches out from the position on either side.
     */
    public final int getExtent() {
        return this.frameWidth() >> 1;
    }

    public final int getOffsetX() {
        return this.getExtent();
    }
}
