function(key, value) {
	var counts = [], times = [], exceptions = [];
	for (var d in value.days) {
		var day = value.days[d];
		counts.push(day.count);
		times.push(day.count > 0 ? day.time / day.count : 0);
		exceptions.push(day.ex);
	}
	function mean(list) {
		var total = 0;
		list.forEach(function(x) { total += x; });
		return list.length > 0 ? total / list.length : 0;
	}
	function stddev(list) {
		var m = mean(list), total = 0;
		list.forEach(function(x) { total += (x - m) * (x - m); });
		return list.length > 0 ? Math.sqrt(total / list.length) : 0;
	}
	return { countavg: mean(counts), timeavg: mean(times), timestddev: stddev(times), exavg: mean(exceptions), exstddev: stddev(exceptions) };
}
