package jp.valvirio.tapmailer.helper.db;

import java.util.ArrayList;

import jp.valvirio.tapmailer.model.Template;

/**
 * Template storage. id identifies a template across moves and copies, while seq gives its place in
 * the list.
 */
public interface TemplateDao {

    public Long getNextId();

    public int getMaxSeq();

    public ArrayList<Template> getTemplatesOrderBySeq();

    public Template findById(long id);

    public boolean saveByTemplate(Template template);

    public boolean deleteById(long id);

    public boolean moveTemplateById(long id, int from, int to);

    public Template copyTemplateById(long id);

}
