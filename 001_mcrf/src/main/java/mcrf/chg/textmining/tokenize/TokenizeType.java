/*
 * Names three tokenizing modes: UNIGRAM, BIGRAM and UNIGRAM_BIGRAM.
 */
package mcrf.chg.textmining.tokenize;

public enum  TokenizeType {UNIGRAM,BIGRAM,UNIGRAM_BIGRAM;}
