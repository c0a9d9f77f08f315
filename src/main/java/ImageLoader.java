import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片加载工具类 - 提供图片加载和处理功能
 * 负责从资源文件和包中加载图片，支持图像变换
 */
public abstract class ImageLoader {

    /**
     * 图像变换控制 - 这些常量用于图像的镜像和旋转变换
     * 绘制时设置为 0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7
     * 具体含义：
     * TRANS_NONE - 无变换 (0x0)
     * TRANS_MIRROR_ROT180 - 镜像+旋转180度 (0x1)
     * TRANS_MIRROR - 镜像 (0x2)
     * TRANS_ROT180_ALT - 旋转180度 (0x3, 与TRANS_ROT180值相同)
     * TRANS_MIRROR_ROT270 - 镜像+旋转270度 (0x4)
     * TRANS_ROT90 - 旋转90度 (0x5)
     * TRANS_ROT270 - 旋转270度 (0x6)
     * TRANS_MIRROR_ROT90 - 镜像+旋转90度 (0x7)
     */
    public static int TRANS_NONE = 0;
    /**
     * These values go straight to Graphics.drawRegion, so each must equal the matching Sprite
     * transform constant. The fields are not final.
     */
    public static int TRANS_MIRROR = 2;
    public static int TRANS_MIRROR_ROT180 = 1;
    public static int TRANS_ROT270 = 6;
    public static int TRANS_ROT180 = 3;
    public static int TRANS_ROT90 = 5;
    public static int TRANS_ROT180_ALT = 3;
    public static int TRANS_MIRROR_ROT90 = 7;
    public static int TRANS_MIRROR_ROT270 = 4;

    /**
     * 在画布上绘制变换后的图片
     * 支持镜像、旋转等变换操作
     *
     * @param targetGraphics 目标图形上下文
     * @param sourceImage 源图片
     * @param destX 目标X坐标
     * @param destY 目标Y坐标
     * @param anchorPoint 锚点位置
     * @param transformType 变换类型
     */
    public static final void drawTransformed(Graphics targetGraphics, Image sourceImage, int destX, int destY, int anchorPoint, int transformType) {
        // With no transform, the plain drawImage path is used. Any other value draws the whole
        // image as one region with that transform.
        if (transformType == TRANS_NONE) {
            targetGraphics.drawImage(sourceImage, destX, destY, anchorPoint);
        } else {
            targetGraphics.drawRegion(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), transformType, destX, destY, anchorPoint);
        }
    }

    /**
     * 从资源文件加载图片
     *
     * @param imagePath 图片路径（资源文件路径）
     * @return 加载的图片对象，如果加载失败则返回null
     */
    public static Image loadImage(String imagePath) {
        Image loadedImage = null;

        try {
            // Only IOException becomes null here; a null path still throws.
            loadedImage = Image.createImage(imagePath);
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return loadedImage;
    }

    /**
     * 从图片包中加载图片
     * 图片包是一个自定义格式的资源文件，包含多个图片资源
     *
     * @param packagePath 图片包路径
     * @param imageName 要加载的图片名称
     * @return 加载的图片对象，如果加载失败则返回null
     */
    public static final Image loadImageFromPackage(String packagePath, String imageName) {
        byte[] imageData;

        try {
            // A missing entry or a bad package gives null data, and the resulting exception is
            // caught, so every failure ends as a null image.
            imageData = readPackageEntry(packagePath, imageName);
            Image loadedImage = Image.createImage(imageData, 0, imageData.length);
            imageData = null;
            return loadedImage;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * 从图片包中加载多个图片
     *
     * @param packagePath 图片包路径
     * @param imageNames 要加载的图片名称数组
     * @return 加载的图片对象数组，如果加载失败则返回null
     */
    public static final Image[] loadImagesFromPackage(String packagePath, String[] imageNames) {
        try {
            // One missing name leaves a null slot, which makes the whole call return null rather
            // than a partial array.
            byte[][] imageDataArray = readPackageEntries(packagePath, imageNames);
            Image[] loadedImages = new Image[imageNames.length];

            for (int i = 0; i < imageNames.length; i++) {
                loadedImages[i] = Image.createImage(imageDataArray[i], 0, imageDataArray[i].length);
            }

            imageDataArray = null;
            return loadedImages;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * 从图片包中读取多个条目
     * 包格式：以UTF-8头开始，包含条目数量、条目名称和大小的头
     *
     * @param packagePath 图片包路径
     * @param entryNames 要读取的条目名称数组
     * @return 读取的条目数据数组
     */
    public static final byte[][] readPackageEntries(String packagePath, String[] entryNames) {
        // Slots follow entryNames order, not package order. A name absent from the package keeps a
        // null slot.
        byte[][] entryDataArray = new byte[entryNames.length][];

        InputStream inputStream = null;
        DataInputStream dataInputStream = null;

        try {
            // The path is resolved through Object's class, so a path without a leading slash would
            // be looked up under java/lang. A missing resource makes the first read fail and
            // returns an all-null array.
            inputStream = new Object().getClass().getResourceAsStream(packagePath);
            dataInputStream = new DataInputStream(inputStream);

            // 验证包头
            boolean isValidHeader = (0 == dataInputStream.readUTF().compareTo("PKG0"));
            if (!isValidHeader) {
                return null;
            }

            // 读取包头信息
            int entryCount = dataInputStream.readInt();
            int[] entrySizes = new int[entryCount];
            String[] entryNamesInPackage = new String[entryCount];

            for (int i = 0; i < entryCount; ++i) {
                entryNamesInPackage[i] = dataInputStream.readUTF();
                entrySizes[i] = dataInputStream.readInt();
            }

            // 匹配并读取请求的条目
            for (int i = 0; i < entryCount; ++i) {
                // The first requested index with this name is used, so a name requested twice
                // fills only its first slot.
                int entryIndex = 0;

                while (entryIndex < entryNames.length) {
                    if (0 == entryNames[entryIndex].compareTo(entryNamesInPackage[i])) {
                        break;
                    }
                    ++entryIndex;
                }

                if (entryIndex >= entryNames.length) {
                    // 该条目不需要，跳过
                    dataInputStream.skip(entrySizes[i]);
                } else {
                    entryDataArray[entryIndex] = new byte[entrySizes[i]];
                    dataInputStream.readFully(entryDataArray[entryIndex]);
                }
            }

            // Clearing the reference after close keeps the finally block from closing it a second
            // time.
            dataInputStream.close();
            dataInputStream = null;
            inputStream = null;

        } catch (Exception exception) {
            // 忽略异常，返回已读取的数据
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception e) {
                }
            }
        }

        return entryDataArray;
    }

    /**
     * 从图片包中读取单个条目
     *
     * @param packagePath 图片包路径
     * @param entryName 要读取的条目名称
     * @return 读取的条目数据，如果未找到则返回null
     */
    public static byte[] readPackageEntry(String packagePath, String entryName) {
        byte[] entryData = null;
        int entryDataSize = -1;

        InputStream inputStream = null;
        DataInputStream dataInputStream = null;

        try {
            inputStream = new Object().getClass().getResourceAsStream(packagePath);
            dataInputStream = new DataInputStream(inputStream);

            // 验证包头
            boolean isValidHeader = (0 == dataInputStream.readUTF().compareTo("PKG0"));
            if (!isValidHeader) {
                return null;
            }

            // 查找条目
            int entryCount = dataInputStream.readInt();
            // Sum of the sizes of entries stored before the match. The table is read to its end
            // because the data begins after it. Example: with sizes 100, 250 and 40 and the third
            // requested, the offset is 350 and the size is 40.
            int totalOffset = 0;

            for (int i = 0; i < entryCount; ++i) {
                String currentEntryName = dataInputStream.readUTF();
                int currentEntrySize = dataInputStream.readInt();

                if (entryName.compareTo(currentEntryName) == 0) {
                    entryDataSize = currentEntrySize;
                }

                if (entryDataSize == -1) {
                    totalOffset += currentEntrySize;
                }
            }

            if (entryDataSize == -1) {
                return null;
            }

            // 读取条目数据
            entryData = new byte[entryDataSize];
            dataInputStream.skip(totalOffset);
            dataInputStream.readFully(entryData);

            dataInputStream.close();
            dataInputStream = null;
            inputStream = null;

        } catch (Exception exception) {
            // 忽略异常
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception e) {
                }
            }
        }

        return entryData;
    }

    /**
     * 从字节数组创建图片
     *
     * @param imageData 图片字节数据
     * @return 创建的图片对象
     */
    public static Image createImageFromBytes(byte[] imageData) {
        // This throws IllegalArgumentException for bytes that are not a decodable image.
        return Image.createImage(imageData, 0, imageData.length);
    }

    /**
     * 裁剪图片的一部分
     *
     * @param sourceImage 源图片
     * @param x 裁剪区域X坐标
     * @param y 裁剪区域Y坐标
     * @param width 裁剪区域宽度
     * @param height 裁剪区域高度
     * @return 裁剪后的图片对象
     */
    public static Image cropImage(Image sourceImage, int x, int y, int width, int height) {
        // Transform 0 keeps the region as is. The region must lie within the source, or
        // IllegalArgumentException is thrown.
        return Image.createImage(sourceImage, x, y, width, height, 0);
    }

    /**
     * 绘制没有变换的图块区域
     *
     * @param targetGraphics 目标图形上下文
     * @param sourceImage 源图片
     * @param srcX 源区域X坐标
     * @param srcY 源区域Y坐标
     * @param srcWidth 源区域宽度
     * @param srcHeight 源区域高度
     * @param destX 目标区域X坐标
     * @param destY 目标区域Y坐标
     * @param anchorPoint 锚点位置
     */
    public static void drawRegionNoTransform(Graphics targetGraphics, Image sourceImage, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY, int anchorPoint) {
        targetGraphics.drawRegion(sourceImage, srcX, srcY, srcWidth, srcHeight, TRANS_NONE, destX, destY, anchorPoint);
    }

    /**
     * 绘制带变换的图块区域
     *
     * @param targetGraphics 目标图形上下文
     * @param sourceImage 源图片
     * @param srcX 源区域X坐标
     * @param srcY 源区域Y坐标
     * @param srcWidth 源区域宽度
     * @param srcHeight 源区域高度
     * @param anchorPoint 锚点位置
     * @param destX 目标区域X坐标
     * @param destY 目标区域Y坐标
     * @param transformType 变换类型
     */
    public static void drawRegionTransform(Graphics targetGraphics, Image sourceImage, int srcX, int srcY, int srcWidth, int srcHeight, int anchorPoint, int destX, int destY, int transformType) {
        // The argument order differs from drawRegion: the anchor comes before the destination
        // coordinates here.
        targetGraphics.drawRegion(sourceImage, srcX, srcY, srcWidth, srcHeight, transformType, destX, destY, anchorPoint);
    }
}
