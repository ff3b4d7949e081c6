/*
 * Keeps a Lucene index of metadata JSON objects, plus a map from key to IndexType that decides how
 * each key is queried. The constructor records the configured key types in memory and in
 * Storage.searchIndexTable, opens the index, then reloads every type persisted there, so types
 * saved by earlier runs come back too. indexDoMeta stores each object as one document of
 * untokenized StringFields and commits; the delete methods remove documents by exact term. Both
 * search overloads build a BooleanQuery, open a fresh reader per call and page through
 * searchAfter. initIndex must have run before indexing or searching, since it sets indexDir and
 * indexWriter.
 */
package org.syrorio.datanet.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;
import org.syrorio.sc.ContractProcess;
import org.rocksdb.RocksIterator;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class MetaIndex {
    private final Logger LOGGER = LogManager.getLogger(MetaIndex.class);
    public FSDirectory indexDir;
    public boolean isEmpty = false;
    private IndexWriter indexWriter;
    /**
     * Type labels as stored in searchIndexTable; only STRING changes the query shape in search,
     * and every other type gets a contains-style wildcard match.
     */
    private enum IndexType {
        TEXT("Text"), STRING("String"), NUMBER("Number"), DATE("Date");

        private String value;

        IndexType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Matches case-insensitively, so "text" and "TEXT" both give TEXT; an unknown label throws
         * IllegalArgumentException.
         */
        public static IndexType fromString(String value) {
            for(IndexType type : IndexType.values()) {
                if (type.getValue().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("No enum constant " + IndexType.class.getName() + "." + value);
        }
    }
    /**
     * Key to type, filled from the constructor's config and from searchIndexTable; keys absent
     * here are searched like TEXT.
     */
    private Map<String, IndexType> indexTypes = new HashMap<>();


    /**
     * One clause of a list search: the field, the value to match, and how the clause joins the
     * others.
     */
    public static class SearchEntry{
        public String key;
        public String value;
        public BooleanClause.Occur operator;
        public SearchEntry(String key, String value, String operator){
            this.key=key;
            this.value = value;
            // The operator must be non-null; "NO" becomes MUST_NOT, and any unrecognised word
            // falls back to MUST, matched without regard to case.
            if(operator.toUpperCase().equals("MUST"))
                this.operator = BooleanClause.Occur.MUST;
            else if (operator.toUpperCase().equals("SHOULD"))
                this.operator = BooleanClause.Occur.SHOULD;
            else if (operator.toUpperCase().equals("NO"))
                this.operator = BooleanClause.Occur.MUST_NOT;
            else
                this.operator = BooleanClause.Occur.MUST;
        }

    }


    public MetaIndex(String name, JsonArray indexConfigJsonArray) {
        Map<String, String> keyTypes = new HashMap<>();

        // Each config element must be an object with "key" and "type"; a later duplicate key
        // overwrites an earlier one.
        for(JsonElement jsonElement : indexConfigJsonArray) {
            JsonObject jo = jsonElement.getAsJsonObject();
            keyTypes.put(jo.get("key").getAsString(), jo.get("type").getAsString());
        }

        try {
            // An unknown type stops configDoIndex at that entry and is only logged, so entries
            // handled before it stay recorded.
            configDoIndex(keyTypes);
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }

        initIndex(name);

        // Runs after initIndex and loads every persisted key type; an unknown stored label ends
        // the loop early, and the error is only logged.
        try (RocksIterator itr = Storage.searchIndexTable.newIterator()) {
            itr.seekToFirst();
            while(itr.isValid()){
                indexTypes.put(new String(itr.key()), IndexType.fromString(new String(itr.value())));
                itr.next();
            }
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
    }


    /*
     *用于初始化索引，如果Indexfile文件夹目录存在则会默认执行断点继续运行
     * */
    public void initIndex(String dirName) {
        // The index lives in ./ContractDB/<contract dir>/<dirName>. isEmpty becomes true only when
        // that directory had to be created. A failure to open the index fails the start.
        try {
            File dir = new File(new File("./ContractDB/"+ContractProcess.getContractDir()), dirName);
            if (!dir.exists()) {
                LOGGER.info("make metaIndex dir ");
                dir.mkdirs();
                isEmpty = true;
            }
            indexDir = FSDirectory.open(Paths.get(dir.toURI()));
            // IKAnalyzer only affects tokenized fields; indexDoMeta adds StringFields, which are
            // indexed as one whole term and not analyzed.
            Analyzer analyzer = new IKAnalyzer();
            IndexWriterConfig config = new IndexWriterConfig(analyzer);
            indexWriter = new IndexWriter(indexDir, config);
            // The commit writes a commit point even into a new, empty directory, so
            // DirectoryReader.open in search can open it before any document exists.
            indexWriter.commit();
        } catch (Exception e) {
            throw new IllegalStateException("cannot open the index " + dirName, e);
        }
    }

    public void indexDoMeta(JsonObject meta) throws IOException {
        try {
            Document document = new Document();
            for (Map.Entry<String, JsonElement> entry : meta.entrySet()) {
                String key = entry.getKey();

                // a string is indexed as its text, any other value as its JSON text
                JsonElement value = entry.getValue();
                String val = value.isJsonPrimitive() ? value.getAsString() : value.toString();
                // StringField is not tokenized, so a stored value only matches a whole-term query
                // or a wildcard over the full string.
                document.add(new StringField(key, val, Field.Store.YES));
            }
            // addDocument never replaces anything, so indexing the same object twice leaves two
            // documents; the commit makes the document visible to the next search, which opens a
            // new reader.
            indexWriter.addDocument(document);
            indexWriter.commit();
        } catch (Exception e) {
            // Any failure, including a null indexWriter before initIndex, reaches the caller as an
            // IOException.
            throw new IOException(e);
        }
    }

    public void configDoIndex(Map<String, String> keyTypes) throws Exception {
        for(Map.Entry<String, String> entry : keyTypes.entrySet()) {
            String key = entry.getKey();
            IndexType indexType = IndexType.fromString(entry.getValue());

            indexTypes.put(key, indexType);

            // Persisting the raw label lets a later MetaIndex reload this key's type in its
            // constructor.
            Storage.searchIndexTable.put(key, entry.getValue());
        }
    }

    /**
     * Returns a new map of key to label, e.g. {"title": "Text"}; changing it does not touch
     * indexTypes.
     */
    public Map<String, String> getDoIndex() {
        Map<String, String> map= new HashMap<>();
        for(Map.Entry<String, IndexType> entry : indexTypes.entrySet()) {
            String key = entry.getKey();
            String type = entry.getValue().getValue();

            map.put(key, type);
        }

        return map;
    }

    public void updateDoMetaList(List<JsonObject> doMetas) throws IOException, ParseException {

        // Each object is committed on its own, so if one fails, the ones before it stay in the
        // index.
        for (JsonObject r : doMetas) {
            indexDoMeta(r);
        }
    }

    public void deleteDO(String doId) {
        try {
            // An exact term match on doId, so a document is removed only if its doId equals the
            // argument character for character; failures are printed and not thrown.
            Query query = new TermQuery(new Term("doId", doId));
            indexWriter.deleteDocuments(query);
            indexWriter.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public void deleteAllDoFromRepo(String repoId) {
        try {
            // Removes every document whose fromRepo field equals repoId exactly.
            Query query = new TermQuery(new Term("fromRepo", repoId));
            indexWriter.deleteDocuments(query);
            indexWriter.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public JsonObject search(List<SearchEntry> entries, Integer offset, Integer count){
        JsonObject ret = new JsonObject();
        DirectoryReader indexReader = null;
        try {
            indexReader = DirectoryReader.open(indexDir);
            IndexSearcher indexSearcher = new IndexSearcher(indexReader);

            // Null or negative offset becomes 0, and null count becomes 10.
            if (offset == null || offset < 0)
                offset = 0;
            if (count == null)
                count = 10;
            BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
            // With no entries, the BooleanQuery has no clauses and matches nothing; a query made
            // only of MUST_NOT clauses also matches nothing.
            for(SearchEntry entry:entries) {
                if (indexTypes.containsKey(entry.key)) {
                    if (indexTypes.get(entry.key).equals(IndexType.TEXT)) {
                        // For "ab", the term "*ab*" matches a stored "xaby"; a * or ? inside the
                        // value also acts as a wildcard.
                        queryBuilder.add(new WildcardQuery(new Term(entry.key, "*" + entry.value + "*")), entry.operator);
                    }
                    else if (indexTypes.get(entry.key).equals(IndexType.STRING)) {
                        // STRING keys need the exact whole value, because StringField indexed it
                        // as one term.
                        queryBuilder.add(new TermQuery(new Term(entry.key, entry.value)), entry.operator);
                    }
                    else {
                        queryBuilder.add(new WildcardQuery(new Term(entry.key, "*" + entry.value + "*")), entry.operator);
                    }
                } else {
                    queryBuilder.add(new WildcardQuery(new Term(entry.key, "*" + entry.value + "*")), entry.operator);
                }
            }
            TopDocs docs = null;
            BooleanQuery query = queryBuilder.build();
            // Example: offset 20, count 10 first fetches the top 20 hits; if there are at least
            // 20, searchAfter starts after the 20th (index 19) and returns hits 21 to 30.
            if (offset == 0) {
                docs = indexSearcher.search(query, count);
            } else {
                docs = indexSearcher.search(query, offset);
                if (docs.scoreDocs.length >= offset) {
                    docs = indexSearcher.searchAfter(docs.scoreDocs[offset - 1], query, count);
                } else {
                    // Fewer hits than offset gives an empty page; paginate is then skipped, so
                    // data reports total 0 and no result list.
                    docs.scoreDocs = new ScoreDoc[0];
                }
            }

            SearchResult resultModel = new SearchResult();
            if (docs.scoreDocs != null && docs.scoreDocs.length > 0) {
                resultModel = paginate(docs, indexReader, count);
            }

            ret.addProperty("code", 0);
            ret.add("data", resultModel.getAsJson());
            return ret;
        } catch (Exception e) {
            // Any failure, including a bad query or an unopenable index, is returned as code 1
            // with the exception message, not thrown.
            ret.addProperty("code", 1);
            ret.addProperty("message", e.getMessage());
            return ret;
        } finally {
            // Closed on every path; paginate has already read the documents by then.
            IOUtils.closeWhileHandlingException(indexReader);
        }
    }

    /**
     * Every map key except offset and count becomes a required (MUST) clause, with the same rules
     * as the list overload for choosing the query shape.
     */
    public JsonObject search(Map<String, String> map) {
        JsonObject ret = new JsonObject();
        DirectoryReader indexReader = null;
        try {
            indexReader = DirectoryReader.open(indexDir);
            IndexSearcher indexSearcher = new IndexSearcher(indexReader);

            BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();

            int offset = 0, count = 10;
            if (map.containsKey("offset")) {
                // A non-numeric offset or count throws NumberFormatException, which the catch
                // turns into code 1.
                offset = Integer.valueOf(map.get("offset"));
            }
            if (map.containsKey("count")) {
                count = Integer.valueOf(map.get("count"));
            }

            for(Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key.equals("offset") || key.equals("count")) {
                    continue;
                }
                String value = entry.getValue();
                if (indexTypes.containsKey(key) && indexTypes.get(key).equals(IndexType.TEXT)) {
                    queryBuilder.add(new WildcardQuery(new Term(key, "*" + value + "*")), BooleanClause.Occur.MUST);
                }
                else if (indexTypes.containsKey(key) && indexTypes.get(key).equals(IndexType.STRING)) {
                    queryBuilder.add(new TermQuery(new Term(key, value)), BooleanClause.Occur.MUST);
                }
                else {
                    queryBuilder.add(new WildcardQuery(new Term(key, "*" + value + "*")), BooleanClause.Occur.MUST);
                }
            }


            TopDocs docs = null;
            BooleanQuery query = queryBuilder.build();
            if (offset == 0) {
                docs = indexSearcher.search(query, count);
            } else {
                docs = indexSearcher.search(query, offset);
                if (docs.scoreDocs.length >= offset) {
                    docs = indexSearcher.searchAfter(docs.scoreDocs[offset - 1], query, count);
                } else {
                    docs.scoreDocs = new ScoreDoc[0];
                }
            }

            SearchResult resultModel = new SearchResult();
            if (docs.scoreDocs != null && docs.scoreDocs.length > 0) {
                resultModel = paginate(docs, indexReader, count);
            }

            ret.addProperty("code", 0);
            ret.add("data", resultModel.getAsJson());
            return ret;
        } catch (Exception e) {
            ret.addProperty("code", 1);
            ret.addProperty("message", e.getMessage());
            return ret;
        } finally {
            IOUtils.closeWhileHandlingException(indexReader);
        }
    }

    /**
     * total is Lucene's match count for the whole query, not the page size; at most count
     * documents are turned into JSON.
     */
    public SearchResult paginate(TopDocs docs, IndexReader reader, int count) throws IOException {
        SearchResult resultModel = new SearchResult();
        resultModel.setTotal((int)docs.totalHits.value);

        ScoreDoc[] scoreDocs = docs.scoreDocs;
        List<JsonObject> jsonList = new ArrayList<>();
        if (scoreDocs != null) {
            for (int i = 0; i < scoreDocs.length && i < count; i++) {
                Document document = reader.document(scoreDocs[i].doc);
                JsonObject jo = new JsonObject();
                // Every field is stored, so each indexed key returns as a string property,
                // including the JSON text of non-primitive values.
                for(IndexableField field : document.getFields()) {
                    String key = field.name();
                    String val = field.stringValue();
                    jo.addProperty(key, val);
                }

                jsonList.add(jo);
            }
        }
        resultModel.setResultList(jsonList);

        return resultModel;
    }

    public int getDoCount() {
        // Read from the writer, so deleted documents are excluded.
        return this.indexWriter.getDocStats().numDocs;
    }
}
