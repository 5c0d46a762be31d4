/*
 * Maps a file extension to a list icon; parseFromLabel scans the constants in declaration order
 * and returns the first whose labels contain the extension.
 */
package net.ralrivel.alioth.dictionary;

import net.ralrivel.alioth.R;

/**
 * 文件类型：扩展名与列表图标
 */
public enum FileTypeEnum {
    WORD(R.mipmap.file_word, "doc", "docx"),
    EXCEL(R.mipmap.file_excel, "xls", "xlsx"),
    PPT(R.mipmap.file_ppt, "ppt", "pptx"),
    PDF(R.mipmap.file_pdf, "pdf"),
    TXT(R.mipmap.file_txt, "txt"),
    ZIP(R.mipmap.file_zip, "zip", "rar");

    private int imgId;
    private String[] labels;

    FileTypeEnum(int imgId, String... labels) {
        this.imgId = imgId;
        this.labels = labels;
    }

    public int getImgId() {
        return imgId;
    }

    /**
     * 按扩展名（小写，不带点）查找，未知类型返回null
     */
    public static FileTypeEnum parseFromLabel(String label) {
        for (FileTypeEnum type : values()) {
            for (String l : type.labels) {
                // equals is case-sensitive, so "PDF" or ".pdf" gives null; a null label also gives
                // null because equals(null) is false.
                if (l.equals(label)) {
                    return type;
                }
            }
        }
        return null;
    }
}
