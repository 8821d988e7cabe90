function(key, values) {
	var days = {};
	values.forEach(function(value) {
		for (var d in value.days) {
			var sum = days[d] || { count: 0, time: 0, ex: 0 };
			sum.count += value.days[d].count;
			sum.time += value.days[d].time;
			sum.ex += value.days[d].ex;
			days[d] = sum;
		}
	});
	return { days: days };
}
