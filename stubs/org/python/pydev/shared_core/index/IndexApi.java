// Small stand-in for the outside shared_core library: only what this plug-in calls.
package org.python.pydev.shared_core.index;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.python.pydev.shared_core.structure.OrderedMap;

/**
 * A Lucene index in a folder: documents with stored, untokenized fields (i.e.: a path and a time)
 * and one tokenized (lower-cased words) field read from a Reader. Searches see what was added or
 * removed before, even if not committed yet.
 */
public class IndexApi {

    public interface IDocumentsVisitor {

        void visit(DocumentInfo documentInfo);
    }

    public static class DocumentInfo {

        private final Document document;

        private DocumentInfo(Document document) {
            this.document = document;
        }

        /**
         * @return the stored value of the field (null if it was not asked for or is not there).
         */
        public String get(String field) {
            return document.get(field);
        }
    }

    private final Directory directory;
    private final IndexWriter writer;
    private final boolean applyAllDeletes;

    public IndexApi(File indexDir, boolean applyAllDeletes) throws IOException {
        this.applyAllDeletes = applyAllDeletes;
        this.directory = new NIOFSDirectory(indexDir.toPath());
        this.writer = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer()));
    }

    /**
     * Adds a document with the given fields stored as they are and the reader's contents
     * tokenized in the given field.
     */
    public void index(Map<String, String> fieldsToIndex, Reader reader, String fieldName) throws IOException {
        Document doc = new Document();
        for (Entry<String, String> entry : fieldsToIndex.entrySet()) {
            doc.add(new StringField(entry.getKey(), entry.getValue(), Field.Store.YES));
        }
        doc.add(new TextField(fieldName, reader));
        writer.addDocument(doc);
    }

    /**
     * Removes the documents whose field has one of the given values.
     */
    public void removeDocs(Map<String, Collection<String>> fieldToValuesToRemove) throws IOException {
        for (Entry<String, Collection<String>> entry : fieldToValuesToRemove.entrySet()) {
            for (String value : entry.getValue()) {
                writer.deleteDocuments(new Term(entry.getKey(), value));
            }
        }
    }

    public void commit() throws IOException {
        writer.commit();
    }

    public void visitAllDocs(IDocumentsVisitor visitor, String... fields) throws IOException {
        search(new MatchAllDocsQuery(), applyAllDeletes, visitor, fields);
    }

    /**
     * Visits the documents matching every field of the map (the field a key is indexed in may be
     * given in translateFields). A field matches one of its values, each with the wildcards * (any
     * string) and ? (any char), and none of its values starting with ! (negated). A field with no
     * values matches all. Only the given fields are loaded in the visited documents.
     */
    public void searchWildcard(OrderedMap<String, Set<String>> fieldNameToValues, boolean applyAllDeletes,
            IDocumentsVisitor visitor, Map<String, String> translateFields, String... fields) throws IOException {
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        query.add(new MatchAllDocsQuery(), Occur.FILTER);
        for (Entry<String, Set<String>> entry : fieldNameToValues.entrySet()) {
            String field = translateFields.getOrDefault(entry.getKey(), entry.getKey());
            BooleanQuery.Builder fieldQuery = new BooleanQuery.Builder();
            boolean hasPositive = false;
            for (String value : entry.getValue()) {
                boolean negate = value.startsWith("!");
                fieldQuery.add(new WildcardQuery(new Term(field, negate ? value.substring(1) : value)),
                        negate ? Occur.MUST_NOT : Occur.SHOULD);
                hasPositive |= !negate;
            }
            if (!hasPositive) {
                fieldQuery.add(new MatchAllDocsQuery(), Occur.FILTER);
            }
            query.add(fieldQuery.build(), Occur.FILTER);
        }
        search(query.build(), applyAllDeletes, visitor, fields);
    }

    private void search(Query query, boolean applyAllDeletes, IDocumentsVisitor visitor, String... fields)
            throws IOException {
        try (DirectoryReader reader = DirectoryReader.open(writer, applyAllDeletes, false)) {
            StoredFields storedFields = reader.storedFields();
            Set<String> fieldsToLoad = new HashSet<>(Arrays.asList(fields));
            for (ScoreDoc scoreDoc : new IndexSearcher(reader).search(query, Math.max(1, reader.maxDoc())).scoreDocs) {
                visitor.visit(new DocumentInfo(storedFields.document(scoreDoc.doc, fieldsToLoad)));
            }
        }
    }

    /**
     * Closes the index (what was not committed is committed now).
     */
    public void dispose() {
        try {
            writer.close();
            directory.close();
        } catch (IOException e) {
            Log.log(e);
        }
    }
}
