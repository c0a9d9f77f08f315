/*
 * Reads an animation description from a resource stream into parallel arrays: image names with
 * anchor offsets, then per-sequence frame image indices, durations and hit boxes packed five ints
 * per box. Drawing and hit-box lookup mirror around the anchor with the same offset arithmetic.
 * writeFrameData writes into whichever sequence prepareSequence last recorded, so that call comes
 * first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  动画数据 (.ct) - 图片名与偏移、动作序列的帧与时长、每帧的判定框
 *  图片在同名的 PKG0 图片包 (.pkg) 中
 */
public class ResourceLoader {

    /** 图片名（图片包中的条目名） */
    String[] names;
    /** 图片左上角相对锚点的偏移（未翻转） */
    int[] offsetX;
    /**
     * Indexed like names and offsetX, one entry per image.
     */
    int[] offsetY;
    /** [序列][帧] 图片序号 */
    int[][] frames;
    /** [序列][帧] 额外停留的帧数 */
    int[][] durations;
    /** [序列][帧] 判定框：每个框 5 个值 类型, x, y, w, h（相对锚点，未翻转） */
    int[][][] boxes;
    /** prepareSequence 记下的序列 */
    int preparedSequence;

    /**
     * The stream is read in order: a short image count, then a UTF name and two shorts per image,
     * then a short sequence count. On any exception the stack trace is printed and the partly
     * filled object is still returned, so arrays not reached stay null.
     */
    public static ResourceLoader load(String path) {
        ResourceLoader data = new ResourceLoader();
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            int imageCount = in.readShort();
            data.names = new String[imageCount];
            data.offsetX = new int[imageCount];
            data.offsetY = new int[imageCount];
            for (int i = 0; i < imageCount; i++) {
                data.names[i] = in.readUTF();
                data.offsetX[i] = in.readShort();
                data.offsetY[i] = in.readShort();
            }
            int sequenceCount = in.readShort();
            data.frames = new int[sequenceCount][];
            data.durations = new int[sequenceCount][];
            data.boxes = new int[sequenceCount][][];
            for (int s = 0; s < sequenceCount; s++) {
                int frameCount = in.readShort();
                data.frames[s] = new int[frameCount];
                data.durations[s] = new int[frameCount];
                data.boxes[s] = new int[frameCount][];
                for (int f = 0; f < frameCount; f++) {
                    data.frames[s][f] = in.readShort();
                    data.durations[s][f] = in.readShort();
                    // The byte gives the number of boxes, and each box takes five slots; a frame
                    // with zero boxes gets an empty array, which the box loops below skip.
                    int[] box = new int[in.readByte() * 5];
                    for (int b = 0; b < box.length; b += 5) {
                        // The type is read as one byte and the four coordinates as shorts, all
                        // sign-extended.
                        box[b] = in.readByte();
                        box[b + 1] = in.readShort();
                        box[b + 2] = in.readShort();
                        box[b + 3] = in.readShort();
                        box[b + 4] = in.readShort();
                    }
                    data.boxes[s][f] = box;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static Image[] loadImages(ResourceLoader data, String packagePath) {
        // The names are passed in table order, which is the order that frame image indices refer
        // to.
        return ImageLoader.loadImagesFromPackage(packagePath, data.names);
    }

    /** 每个名字在图片表中的位置 */
    public static int[] loadIndices(ResourceLoader data, String[] imageNames) {
        int[] indices = new int[imageNames.length];
        for (int i = 0; i < imageNames.length; i++) {
            // A name with no match keeps -1; with duplicate names the first position wins because
            // of the break.
            indices[i] = -1;
            for (int j = 0; j < data.names.length; j++) {
                if (data.names[j].equals(imageNames[i])) {
                    indices[i] = j;
                    break;
                }
            }
        }
        return indices;
    }

    /** 以 (x, y) 为锚点绘制图片，翻转时以锚点为轴镜像 */
    public static void drawFrame(Graphics g, Image[] images, ResourceLoader data, int image, int x, int y, boolean flipX, boolean flipY) {
        Image img = images[image];
        int w = img.getWidth();
        int h = img.getHeight();
        // Mirroring keeps the image reflected around x: with x 100, offset -10 and width 30,
        // unflipped dx is 90 (spanning 90..120), flipped dx is 80 (spanning 80..110).
        int dx = flipX ? x - data.offsetX[image] - w : x + data.offsetX[image];
        int dy = flipY ? y - data.offsetY[image] - h : y + data.offsetY[image];
        int transform = ImageLoader.TRANS_NONE;
        if (flipX && flipY) {
            transform = ImageLoader.TRANS_ROT180;
        } else if (flipX) {
            transform = ImageLoader.TRANS_MIRROR;
        } else if (flipY) {
            transform = ImageLoader.TRANS_MIRROR_ROT180;
        }
        // 20 is Graphics.TOP | Graphics.LEFT, so dx, dy name the top-left corner.
        ImageLoader.drawTransformed(g, img, dx, dy, 20, transform);
    }

    public static void drawFrame(Graphics g, Image[] images, ResourceLoader data, int image, int x, int y, int transform) {
        // Only mirror, rotate-180 and mirror-rotate-180 map to flips; any other transform value
        // draws unflipped.
        drawFrame(g, images, data, image, x, y, transform == ImageLoader.TRANS_MIRROR || transform == ImageLoader.TRANS_ROT180,
                transform == ImageLoader.TRANS_MIRROR_ROT180 || transform == ImageLoader.TRANS_ROT180);
    }

    public static int countHitBoxes(ResourceLoader data, int sequence, int frame, int type) {
        int[] box = data.boxes[sequence][frame];
        int count = 0;
        for (int b = 0; b < box.length; b += 5) {
            if (box[b] == type) {
                count++;
            }
        }
        return count;
    }

    /** 第 index 个该类型的判定框，换算为地图坐标 {x, y, w, h} */
    public static void fillHitBoxes(ResourceLoader data, int sequence, int frame, int type, int index, int posX, int posY, boolean flipX, boolean flipY, int[] out) {
        int[] box = data.boxes[sequence][frame];
        for (int b = 0; b < box.length; b += 5) {
            // Short-circuit means index is decremented only on boxes of the wanted type, so it
            // counts within that type; if too few match, out is left untouched.
            if (box[b] == type && index-- == 0) {
                // Same reflection as drawing: box x 5, width 20 at posX 100 gives 105 unflipped
                // and 75 flipped.
                out[0] = flipX ? posX - box[b + 1] - box[b + 3] : posX + box[b + 1];
                out[1] = flipY ? posY - box[b + 2] - box[b + 4] : posY + box[b + 2];
                out[2] = box[b + 3];
                out[3] = box[b + 4];
                return;
            }
        }
    }

    public static void setTiming(ResourceLoader data, int timing) {
        // Overwrites every frame duration in every sequence with the same value.
        for (int s = 0; s < data.durations.length; s++) {
            for (int f = 0; f < data.durations[s].length; f++) {
                data.durations[s][f] = timing;
            }
        }
    }

    public static void prepareSequence(ResourceLoader data, int sequence) {
        data.preparedSequence = sequence;
    }

    public static void writeFrameData(ResourceLoader data, int frame, int value) {
        // preparedSequence starts at 0, so without a prior prepareSequence this writes into
        // sequence 0.
        data.frames[data.preparedSequence][frame] = value;
    }
}
