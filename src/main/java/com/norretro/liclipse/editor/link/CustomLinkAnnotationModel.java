package com.norretro.liclipse.editor.link;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * To use the annotation model, it must be associated to a viewer.
 */
public class CustomLinkAnnotationModel extends AnnotationModel {

    /**
     * Adds this model (if needed) to the viewer (works as an extended
     * IAnnotationModel, which is the model backing up things)
     */
    void checkInstalled(ISourceViewer viewer) {
        if (viewer == null) {
            return;
        }
        // The toString of this instance is the key, and uninstall uses the same key. The model is
        // added only when no model is stored under that key.
        String key = this.toString();
        IAnnotationModel model = viewer.getAnnotationModel();
        // Only viewers whose model is an IAnnotationModelExtension get this model attached; others
        // are left alone.
        if (model instanceof IAnnotationModelExtension) {
            IAnnotationModelExtension ext = (IAnnotationModelExtension) model;

            IAnnotationModel ourModel = ext.getAnnotationModel(key);
            if (ourModel == null) {
                ext.addAnnotationModel(key, this);
            }
        }
    }

    /**
     * Uninstall the model if it was installed earlier
     */
    void uninstall(ISourceViewer viewer) {
        if (viewer == null) {
            return;
        }
        String key = this.toString();
        IAnnotationModel model = viewer.getAnnotationModel();
        if (model instanceof IAnnotationModelExtension) {
            IAnnotationModelExtension ext = (IAnnotationModelExtension) model;
            ext.removeAnnotationModel(key);
        }
    }

    //Positions are not registered in the document by this model.
    @Override
    protected void addPosition(IDocument document, Position position) {
        //ignore
    }

    @Override
    protected void removePosition(IDocument document, Position position) {
        //ignore
    }

    /**
     * Nesting depth of startModifications; change events are held while it is above 0. E.g. start,
     * start, then end fires nothing, and the second end fires once.
     */
    private int inModifications = 0;

    public void startModifications() {
        this.inModifications += 1;
    }

    public void endModifications() {
        this.inModifications -= 1;
        // Calling end more often than start fails this assertion, after the counter has already
        // gone negative.
        Assert.isTrue(this.inModifications >= 0);
        this.fireModelChanged();
    }

    @Override
    protected void fireModelChanged() {
        if (this.inModifications == 0) {
            super.fireModelChanged();
        }
    }
}
