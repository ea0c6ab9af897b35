// Stand-in for an obfuscated chain stage (pipeline.PipelineStage): its dispatcher.
package pipeline;

public class PipelineStage {
    public Dispatcher dispatcher;
}
