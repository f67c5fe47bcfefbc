/*
 * Holds push payload fields as Gson fills them. The int fields stay 0 and the strings stay null
 * when the data lacks them, so a reader must treat 0 and null as absent values.
 */
package co.valmera.app.data.model.pushNotification;

/** A push of type NEW_PUSH, read by Gson from the push's data. */
public class GenericPushModel {
    private String titleText;
    private String contentText;
    private int showPicture;
    private String pictureUrl;
    private int showActionButton;
    private String actionButtonText;
    private int isPromotional;

    public String getTitleText() {
        return titleText;
    }

    /**
     * Only the title and content text have setters, so these two are the only fields a caller can
     * change after parsing.
     */
    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public int getShowPicture() {
        return showPicture;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public int getShowActionButton() {
        return showActionButton;
    }

    public String getActionButtonText() {
        return actionButtonText;
    }

    public int getIsPromotional() {
        return isPromotional;
    }
}
