// Stand-in for Brigadier, written for this project: a small working command dispatcher.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
