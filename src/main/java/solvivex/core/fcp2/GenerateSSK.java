package solvivex.core.fcp2;

/**
 * Command named GenerateSSK with no identifier, so it writes no fields.
 */
public class GenerateSSK extends Command {
    public GenerateSSK() {
        super("GenerateSSK", null);
    }
}
