/*
 * Reads one file from the server's filesystem and stores its bytes as a document attached to the
 * current process instance. The path comes from the documentPath setting, with placeholders filled
 * from process and node variables. If the result is null or empty, or does not name an existing
 * regular file, a GenericException is thrown and nothing is stored.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.naming.Context;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class AttachDocumentFromFilesystem implements ActionHandler {
    private static final long serialVersionUID = 1L;
    private String documentPath;
    private DocumentManager documentManager;
    private Context jndiContext;

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        // The JNDI context and document manager are looked up again on every execution, so the
        // fields only hold them until the next run.
        jndiContext = JNDIHelper.getJNDIContext(executionContext);
        documentManager = (DocumentManager) JNDIHelper.getJNDIObject(DocumentManager.class, jndiContext);
        // The configured path keeps its placeholders for the next process instance.
        String path = VariablesHelper.replaceVariablesFromProperties(documentPath, executionContext.getContextInstance(), VariablesHelper.fillVariablesMap(executionContext.getNodeInstance()));
        if(path != null && !path.isEmpty()){
            final File file = new File(path);
            // A directory fails this check just as a missing path does.
            if( file.exists() && file.isFile() ){
                final byte[] fileContent = Files.readAllBytes(Paths.get(path));
                // The document is filed under the process instance id with the entity type
                // "ProcessInstance". Files.probeContentType returns null when it cannot determine
                // a type.
                documentManager.createDocumentForEntity(executionContext.getProcessInstance().getId(), "ProcessInstance", fileContent, file.getName(), Files.probeContentType(Paths.get(path)), "", BlobDocument.class);
            } else {
                throw new GenericException("Path / File not existing!");
            }
        }else{
            throw new GenericException("No file given!");
        }
    }

    public void setDocumentPath(String documentPath){this.documentPath = documentPath;}
}
