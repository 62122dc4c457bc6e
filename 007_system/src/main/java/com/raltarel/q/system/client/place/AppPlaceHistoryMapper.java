/*
 * Maps browser history tokens to application places and back. Each token starts with the @Prefix
 * of one of the seven listed tokenizers, and that tokenizer turns the rest of the token into a
 * place.
 */
package com.raltarel.q.system.client.place;

import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.google.gwt.place.shared.WithTokenizers;

@WithTokenizers({ BranchProfilePlace.Tokenizer.class, EquipmentProfilePlace.Tokenizer.class,
      QueueProfilePlace.Tokenizer.class, ServicePlace.Tokenizer.class, BranchPlace.Tokenizer.class,
      MarkPlace.Tokenizer.class, BranchPublishPlace.Tokenizer.class})
public interface AppPlaceHistoryMapper extends PlaceHistoryMapper {}
