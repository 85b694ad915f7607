import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen
extends GameCanvas
implements PlayerListener, Runnable, CommandListener {
    int mode;
    public int level;
    int frameId;
    public int score;
    static int lineHeight;
    static Vector messageLines;
    private static Image frameImage2;
    static int counterOne;
    static int instanceCount;
    // per-panel values, 10 panels per block: frame x, y, w, h, letter count, flags,
    // scroll, selected line, background scroll, background letter count
    private static short[] layoutData = new short[100];
    // panel text lines; the second block of 10 holds the background lines
    private static String[][] lineTexts = new String[20][];
    static int[] fadeBuffer;

    /**
     * Draws panel pnl (0..9), reading its field f at layoutData[pnl + 10*f]. The first pnl_bar
     * rows of the frame interior are kept out of the text area.
     */
    private static void drawPanel(Graphics g, int pnl, int pnl_bar) {
        GameScreen.drawFrame(g, layoutData[pnl + 0], layoutData[pnl + 10], layoutData[pnl + 20], layoutData[pnl + 30]);
        // The clip read here is the frame interior that drawFrame leaves set, so drawFrame must
        // run first.
        int Hdlt = g.getClipHeight() - pnl_bar;
        int clipW = g.getClipWidth();
        int clipX = g.getClipX();
        int clipY = g.getClipY() + pnl_bar;
        g.setClip(clipX, clipY, clipW, Hdlt);
        String[] barText = lineTexts[pnl + 10];
        if (barText != null) {
            int deltay = layoutData[pnl + 80];
            int barY = 0;
            int barH = Hdlt;
            int lineFrom = 0;
            if (deltay < 0) {
                barY = -deltay;
                barH -= barY;
            } else if (deltay > 0) {
                // With lineHeight 20 and deltay 45, drawing starts at line 2, shifted up 5px, with
                // the height grown by 5.
                lineFrom = deltay / lineHeight;
                barY = -(deltay %= lineHeight);
                barH += deltay;
            }
            GameScreen.drawTextLines(g, clipX, clipY + barY, clipW, barH, barText, lineFrom, layoutData[pnl + 90], false);
        }
        String[] text = lineTexts[pnl];
        if (text != null) {
            int textH = text.length * lineHeight;
            // The stored scroll offset may be negative, which means the text is pushed down by
            // that many pixels.
            int cury = layoutData[pnl + 60];
            int lett = layoutData[pnl + 40];
            int fl_scroll = layoutData[pnl + 50] & 1;
            int realcury = layoutData[pnl + 70] * lineHeight;
            int Xdlt = clipX + (clipW >> 1);
            if (Hdlt > textH) {
                // text fits: center it vertically
                cury = -((Hdlt - textH) >> 1);
            } else {
                int dcury;
                int scrollDelta;
                if (fl_scroll == 1) {
                    // scroll by at most one pixel per frame towards the selected line
                    dcury = realcury - (Hdlt - 12 >> 1);
                    scrollDelta = dcury - cury;
                    if (scrollDelta < -1) {
                        scrollDelta = -1;
                    } else if (scrollDelta > 1) {
                        scrollDelta = 1;
                    }
                    cury += scrollDelta;
                }
                if (cury < 0) {
                    cury = 0;
                    // instanceCount is reset whenever the scroll hits either end.
                    instanceCount = 0;
                } else if (cury > textH - Hdlt) {
                    cury = textH - Hdlt;
                    instanceCount = 0;
                }
                // The scroll arrows blink with bit 8 of counterOne.
                if ((counterOne & 256) > 0) {
                    if (cury > 0) {
                        GameScreen.drawVerticalArrow(g, Xdlt, clipY - 1, false);
                    }
                    if (cury < textH - Hdlt) {
                        GameScreen.drawVerticalArrow(g, Xdlt, clipY + Hdlt + 1, true);
                    }
                    // The arrows are drawn just outside the text area, so the text clip is set
                    // again afterwards.
                    g.setClip(clipX, clipY, clipW, Hdlt);
                }
            }
            // The offset is written back so the next frame scrolls on from here. This includes the
            // negative centering offset.
            layoutData[pnl + 60] = (short)cury;
            int sly = 0;
            int slh = Hdlt;
            int linefrom = 0;
            if (cury < 0) {
                sly = -cury;
                slh -= sly;
            } else if (cury > 0) {
                linefrom = cury / lineHeight;
                int rem = cury % lineHeight;
                sly = -rem;
                slh += rem;
            }
            GameScreen.drawTextLines(g, clipX, clipY + sly, clipW, slh, text, linefrom, lett, true);
            // selection arrows once all lines have slid in
            if (fl_scroll == 1 && lett >= 1000 + text.length * 50) {
                int curyy = realcury - cury + clipY;
                if (curyy >= clipY && curyy < clipY + Hdlt) {
                    // Arrows appear at letter count 1000 + 50 per line, e.g. 1200 for 4 lines,
                    // once the last line has slid in. left_ofs cycles through 0..3px.
                    int left_ofs = counterOne / 85 % 4;
                    GameScreen.drawHorizontalArrow(g, clipX - 1 - left_ofs, curyy + (lineHeight - 12) / 2, true);
                    GameScreen.drawHorizontalArrow(g, clipX + clipW + 1 + left_ofs, curyy + (lineHeight - 12) / 2, false);
                }
            }
        }
    }

    // draws a 16px tiled frame from the frame strip image and fills its inside black
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        // k is the number of 16px middle tiles minus one, e.g. w=72 gives (72-32+15)/16-1 = 2.
        // Widths up to 32 give -1 and no tiles.
        int k = (w - 32 + 16 - 1) / 16 - 1;
        while (k >= 0) {
            int x1 = x + 16 + k * 16;
            g.setClip(x1, y, 16, h);
            // Anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT. The strip is shifted so that the wanted
            // 16px column of it falls inside the clip.
            g.drawImage(frameImage2, x1 - 16 * 4, y, 20);
            g.drawImage(frameImage2, x1 - 16 * 6, y + h, 36);
            --k;
        }
        k = (h - 32 + 16 - 1) / 16 - 1;
        while (k >= 0) {
            int y1 = y + 16 + k * 16;
            g.setClip(x, y1, 16, 16);
            g.drawImage(frameImage2, x - 16 * 7, y1, 20);
            g.setClip(x + w - 16, y1, 16, 16);
            g.drawImage(frameImage2, x + w - 16 * 5 - 16, y1, 20);
            --k;
        }
        g.setClip(x, y, 16, h);
        g.drawImage(frameImage2, x - 16 * 2, y, 20);
        g.drawImage(frameImage2, x - 16 * 0, y + h, 36);
        g.setClip(x + w - 16, y, 16, h);
        g.drawImage(frameImage2, x + w - 16 - 16 * 3, y, 20);
        g.drawImage(frameImage2, x + w - 16 - 16 * 1, y + h, 36);
        // The clip is left at the inset interior for the caller.
        g.setClip(x + 4, y + 14, w - 8, h - 28);
        // Frames of 32px or less in either dimension get no fill.
        if (w > 32 && h > 32) {
            g.setColor(0);
            g.fillRect(x + 16, y + 16, w - 32, h - 32 + 0);
        }
    }

    // word-wraps text to width w; either into messageLines or as a newline-joined string
    private static String wrapText(String text, int w, boolean toList) {
        // A trailing space sentinel makes the last word go through the same width check.
        char[] chars = new char[text.length() + 1];
        text.getChars(0, chars.length - 1, chars, 0);
        chars[chars.length - 1] = 32;
        int lineStart = 0;
        int brk = 0;
        int k = 0;
        if (toList) {
            messageLines.removeAllElements();
        }
        String txt1 = "";
        k = 0;
        while (k < chars.length) {
            switch (chars[k]) {
                case ' ': 
                case '\n': {
                    // The lineStart != brk check keeps a single word wider than w whole on its own
                    // line.
                    if (GameScreen.measureDefault(text.substring(lineStart, k)) > w && lineStart != brk) {
                        if (toList) {
                            messageLines.addElement(text.substring(lineStart, brk));
                        } else {
                            txt1 = new StringBuffer().append(txt1).append(text.substring(lineStart, brk)).append("\n").toString();
                        }
                        // Scanning restarts after the break so the carried-over words are measured
                        // again.
                        k = lineStart = brk + 1;
                    } else if (chars[k] == '\n') {
                        if (toList) {
                            messageLines.addElement(text.substring(lineStart, k));
                        } else {
                            txt1 = new StringBuffer().append(txt1).append(text.substring(lineStart, k)).append("\n").toString();
                        }
                        lineStart = k + 1;
                    }
                    brk = k;
                }
            }
            ++k;
        }
        // This adds the remaining tail. Empty text adds nothing and returns "".
        if (lineStart != --k) {
            if (toList) {
                messageLines.addElement(text.substring(lineStart));
            } else {
                txt1 = new StringBuffer().append(txt1).append(text.substring(lineStart)).toString();
            }
        }
        return txt1;
    }

    // draws lines centered; slideIn lets them slide in one by one, otherwise they fade in
    private static void drawTextLines(Graphics g, int x, int y, int w, int h, String[] lines, int from, int letterCount, boolean slideIn) {
        if (slideIn) {
            int xc = x + (w >> 1);
            int i = from;
            int jj = y;
            // Each line starts 50 units after the previous one. The loop stops at the first line
            // whose time is negative.
            int tm = letterCount - i * 50;
            while (i < lines.length && tm >= 0 && jj <= y + h) {
                if (lines[i] != null) {
                    int dx = 0;
                    // dx stays 0 once a line's time exceeds 1000.
                    if (tm <= 1000) {
                        dx = interpolateSin(1000 - tm, 800, w * (1000 - tm) / 1000);
                    }
                    GameScreen.drawDefault(g, lines[i], xc - dx, jj, 17, 0xFFFFFF, false, false);
                }
                tm -= 50;
                ++i;
                jj += lineHeight;
            }
        } else {
            int xc = x + (w >> 1);
            int i = from;
            int jj = y;
            // Each line fades in 30 units after the previous one. Lines with a time above 600 are
            // skipped.
            int tm = letterCount - i * 30;
            while (i < lines.length) {
                if (jj > y + h) break;
                if (tm > 600) {
                    tm -= 30;
                } else {
                    if (lines[i] != null) {
                        int dx = w;
                        if (tm <= 600) {
                            dx = 0;
                        }
                        GameScreen.drawDefault(g, lines[i], xc - dx, jj, 17, 0xFFFFFF, false, false);
                        // A time of 600 gives opaque black, 300 gives alpha 127, and 0 draws no
                        // overlay.
                        if (tm > 0) {
                            int r;
                            if (fadeBuffer == null) {
                                // The buffer is sized from lineHeight on first use only.
                                fadeBuffer = new int[73 * lineHeight];
                            }
                            // translucent black overlay that thins out as the line fades in
                            int alfa = tm * 255 / 600 << 24;
                            r = 73 * lineHeight - 1;
                            while (r >= 0) {
                                GameScreen.fadeBuffer[r] = alfa;
                                --r;
                            }
                            // The overlay is two 73px strips, 146px wide from x.
                            g.drawRGB(fadeBuffer, 0, 73, x, jj, 73, lineHeight, true);
                            g.drawRGB(fadeBuffer, 0, 73, x + 73, jj, 73, lineHeight, true);
                        }
                    }
                    tm -= 30;
                }
                ++i;
                jj += lineHeight;
            }
        }
    }

    public GameScreen(GameApp me) throws IOException {
        // Passing false keeps key events delivered to the key callbacks.
        super(false);
        this.loadEngine(me);
    }
}
