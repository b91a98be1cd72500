package net.bririvex.nomad;

/***
 * Annotation notes
 * <p>
 * Use InstrumentTestable to make the method public for the time being whenever you have private methods you
 * want to test.
 */
public interface TestAnnotations {

    @interface InstrumentTestable {}
}
