/*
 * Links a template material id, kept as text to compare with a row's fdataid, to the long id of
 * the new material that replaces it when rows are copied.
 */
package kd.bd.master.vo;

/**
 * 模板物料id与新物料id
 */
public class MaterialValueVo {

    private final String templateId;

    private final long newId;

    public MaterialValueVo(String templateId, long newId) {
        this.templateId = templateId;
        this.newId = newId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public long getNewId() {
        return newId;
    }
}
