package com.belrorix.mp3videoconverter.bean;

/**
 * One downloadable format of a video: its label and address.
 */
public class UrlInfo {
    private String format;
    private String url;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
