/*
 * Saves the markdown files under ai/knowledge on the classpath as documents of the system
 * knowledge and cuts each into pieces of whole paragraphs. It embeds the pieces with the system
 * embedding model and answers a question by scoring every stored piece against the question's
 * vector with cosine similarity. At start-up, saving runs on the split executor and embedding on
 * the embedding executor, while embedSystemKnowledge does both on the caller's thread. A
 * document's embeddingModelId names the model its pieces came from, and vectors are stored as JSON
 * arrays in the chunk rows.
 */
package com.veldevel.ocp.ai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.ai.client.LargeModelClient;
import com.veldevel.ocp.ai.model.RetrieveDocResult;
import com.veldevel.ocp.ai.model.param.RetrieveDocQueryParam;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ai.KnowledgeChunkEntity;
import com.veldevel.ocp.core.metadb.repo.ai.KnowledgeChunkRepository;
import com.veldevel.ocp.core.metadb.repo.ai.KnowledgeDocEntity;
import com.veldevel.ocp.core.metadb.repo.ai.KnowledgeDocRepository;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** The system knowledge: shipped documents, embedded in pieces and ranked by cosine similarity. */
@Slf4j
@Service
public class AiAssistantKnowledgeServiceImpl implements AiAssistantKnowledgeService {

    /**
     * Every shipped file is saved under this knowledge id and found again by file name, so a
     * restart updates the same row instead of adding one.
     */
    public static final long SYSTEM_KNOWLEDGE_ID = 1L;
    private static final String SYSTEM_KNOWLEDGE_DOCS = "classpath*:ai/knowledge/*.md";
    /**
     * Counted in characters. A paragraph is never cut, so one longer than this becomes a piece of
     * its own that exceeds it.
     */
    private static final int CHUNK_SIZE = 800;
    private static final int DEFAULT_TOP_K = 5;

    @Autowired
    private KnowledgeDocRepository docRepository;
    @Autowired
    private KnowledgeChunkRepository chunkRepository;
    @Autowired
    private LargeModelClient largeModelClient;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private PlatformTransactionManager transactionManager;
    @Autowired
    @Qualifier("knowledgeDocSplitExecutor")
    private ThreadPoolTaskExecutor splitExecutor;
    @Autowired
    @Qualifier("knowledgeDocEmbeddingExecutor")
    private ThreadPoolTaskExecutor embeddingExecutor;

    @Override
    public Resource downloadKnowledgeDoc(Long knowledgeId, Long docId) {
        KnowledgeDocEntity doc = docRepository.findByIdAndKnowledgeId(docId, knowledgeId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.AI_KNOWLEDGE_DOC_NOT_FOUND, knowledgeId, docId));
        // The anonymous subclass gives the resource the document's name as its file name, which a
        // download response can use.
        return new ByteArrayResource(doc.getContent().getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return doc.getName();
            }
        };
    }

    /** The pieces of the documents embedded with the system embedding model closest to the question. */
    @Override
    @SneakyThrows(JsonProcessingException.class)
    public RetrieveDocResult retrieveDoc(RetrieveDocQueryParam param) {
        LargeModelEntity model = largeModelClient.systemModel(ModelType.EMBEDDING)
                .orElseThrow(() -> new OcpException(ErrorCodes.AI_MODEL_NOT_CONFIGURED, ModelType.EMBEDDING));
        double[] question = largeModelClient.embed(largeModelClient.target(model), List.of(param.getQuestion()))
                .get(0);
        // Only documents embedded with this same model are read, so the question is never compared
        // with vectors of another model.
        Map<Long, KnowledgeDocEntity> docs = docRepository.findByEmbeddingModelId(model.getId()).stream()
                .collect(Collectors.toMap(KnowledgeDocEntity::getId, Function.identity()));
        List<RetrieveDocResult.Doc> found = new ArrayList<>();
        for (KnowledgeChunkEntity chunk : chunkRepository.findByDocIdIn(docs.keySet())) {
            // Never null: the chunks are fetched by the ids in this map's key set.
            KnowledgeDocEntity doc = docs.get(chunk.getDocId());
            found.add(new RetrieveDocResult.Doc(doc.getKnowledgeId(), doc.getId(), doc.getName(), chunk.getContent(),
                    cosine(question, objectMapper.readValue(chunk.getEmbedding(), double[].class))));
        }
        found.sort(Comparator.comparing(RetrieveDocResult.Doc::getScore).reversed());
        int topK = param.getTopK() == null ? DEFAULT_TOP_K : param.getTopK();
        // The list is sorted best first. With 12 pieces and no topK, topK is 5 and the five best
        // return. With topK 10 and 3 pieces, Math.min keeps subList in range and all 3 return.
        return new RetrieveDocResult(found.subList(0, Math.min(topK, found.size())));
    }

    /** Saves the shipped documents and embeds them with the system embedding model, if one is set; at start too. */
    @Override
    @EventListener(ApplicationReadyEvent.class)
    public void uploadAndEmbedSystemKnowledgeDoc() {
        // Runs off the start-up thread. The embedding model is looked up after saving, and without
        // one the documents stay saved but unembedded.
        splitExecutor.execute(() -> {
            List<KnowledgeDocEntity> docs = saveSystemKnowledgeDocs();
            largeModelClient.systemModel(ModelType.EMBEDDING).ifPresentOrElse(model -> embeddingExecutor.execute(
                    () -> docs.forEach(doc -> embed(doc, model))),
                    () -> log.info("No system embedding model yet, the system knowledge is not embedded"));
        });
    }

    @Override
    public void embedSystemKnowledge(LargeModelEntity embeddingModel) {
        // Runs on the caller's thread and uses the given model, not the one in effect.
        saveSystemKnowledgeDocs().forEach(doc -> embed(doc, embeddingModel));
    }

    @SneakyThrows(IOException.class)
    private List<KnowledgeDocEntity> saveSystemKnowledgeDocs() {
        List<KnowledgeDocEntity> docs = new ArrayList<>();
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources(SYSTEM_KNOWLEDGE_DOCS)) {
            KnowledgeDocEntity doc = docRepository.findByKnowledgeIdAndName(SYSTEM_KNOWLEDGE_ID,
                    resource.getFilename()).orElseGet(KnowledgeDocEntity::new);
            doc.setKnowledgeId(SYSTEM_KNOWLEDGE_ID);
            doc.setName(resource.getFilename());
            doc.setContent(resource.getContentAsString(StandardCharsets.UTF_8));
            // The saved entity is kept because embed needs its id for the pieces.
            docs.add(docRepository.save(doc));
        }
        return docs;
    }

    /** Replaces the document's pieces by its paragraphs, joined up to CHUNK_SIZE characters, and their vectors. */
    @SneakyThrows(JsonProcessingException.class)
    private void embed(KnowledgeDocEntity doc, LargeModelEntity model) {
        List<String> pieces = new ArrayList<>();
        StringBuilder piece = new StringBuilder();
        // Paragraphs are separated by an empty line or by a line of only whitespace.
        for (String paragraph : doc.getContent().split("\\n\\s*\\n")) {
            // A piece is closed before a paragraph that would push it past CHUNK_SIZE. With 500
            // characters held, a 350-character paragraph starts a new piece. A 300-character one
            // is appended, because 800 is not above 800, and the piece becomes 802 characters with
            // the separator.
            if (piece.length() > 0 && piece.length() + paragraph.length() > CHUNK_SIZE) {
                pieces.add(piece.toString());
                piece.setLength(0);
            }
            piece.append(piece.length() > 0 ? "\n\n" : "").append(paragraph.trim());
        }
        // The last piece is added after the loop, so empty content still yields one empty piece.
        pieces.add(piece.toString());
        // Vectors are matched to pieces by index, which relies on embed keeping the input order.
        List<double[]> vectors = largeModelClient.embed(largeModelClient.target(model), pieces);
        List<KnowledgeChunkEntity> chunks = new ArrayList<>();
        for (int i = 0; i < pieces.size(); i++) {
            KnowledgeChunkEntity chunk = new KnowledgeChunkEntity();
            chunk.setDocId(doc.getId());
            chunk.setContent(pieces.get(i));
            chunk.setEmbedding(objectMapper.writeValueAsString(vectors.get(i)));
            chunks.add(chunk);
        }
        // Set before the transaction so it is saved together with the new pieces.
        doc.setEmbeddingModelId(model.getId());
        // one transaction, so that a retrieval meanwhile sees the old pieces or the new, never none
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            chunkRepository.deleteByDocId(doc.getId());
            chunkRepository.saveAll(chunks);
            docRepository.save(doc);
        });
    }

    /**
     * Cosine similarity over the common length of the vectors; a zero vector scores 0 instead of
     * dividing by zero. For (1,0) and (1,1): dot 1, norms 1 and 2, score 1/sqrt(2), about 0.707.
     */
    private static double cosine(double[] a, double[] b) {
        double dot = 0;
        double normA = 0;
        double normB = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return normA == 0 || normB == 0 ? 0 : dot / Math.sqrt(normA * normB);
    }
}
